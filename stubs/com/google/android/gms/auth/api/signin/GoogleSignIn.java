// Stand-in for Google's sign-in service, which can't run here: one local player signs in on this device.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

public class GoogleSignIn {
    /** The signed-in account, null while signed out. */
    static GoogleSignInAccount account;

    /**
     * Ignores the options here, unlike the library's configured client.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }
}
