/*
 * Saves and loads one int per key, using the key as both the preferences file name and the entry
 * name; a key never saved loads as 0.
 */
package race.game;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tiny SharedPreferences wrapper storing one int per key.
 */
public class IntPrefs {

    public static void saveInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(key, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int loadInt(Context context, String key) {
        return context.getSharedPreferences(key, Context.MODE_PRIVATE).getInt(key, 0);
    }

}
