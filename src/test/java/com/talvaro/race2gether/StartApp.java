/*
 * Other Robolectric tests call start to get a settled activity; the test method here also uses it
 * and then draws the decor view into an ARGB bitmap of the window's size. Native graphics mode
 * makes that drawing produce real pixels.
 */
package com.talvaro.race2gether;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * The start: Robolectric, this app's host here, creates, starts and resumes MainActivity on a
 * landscape display and saves what the window shows as target/screen.png.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /**
     * Creates, starts and resumes the activity as Android would and lets it settle. Robolectric's
     * MediaPlayer plays no audio file: it is told that each one lasts a second.
     */
    public static MainActivity start(ActivityController<MainActivity> controller) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller.setup();
        // Idling runs what setup posted before the activity is handed back.
        shadowOf(getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = start(Robolectric.buildActivity(MainActivity.class));
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
