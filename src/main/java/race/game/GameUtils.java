/*
 * Static helpers for audio, randomness, accessibility and bitmap loading; none of them keeps state
 * between calls.
 */
package race.game;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

/**
 * Small collection of stateless utility helpers.
 */
public class GameUtils {

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static SoundPool newSoundPoolWithAudio(int maxStreams) {
        AudioAttributes attrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        return new SoundPool.Builder()
                .setMaxStreams(maxStreams)
                .setAudioAttributes(attrs)
                .build();
    }

    public static SoundPool createLegacySoundPool(int maxStreams) {
        return new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
    }

    public static SoundPool createSoundPool(int maxStreams) {
        // SoundPool.Builder and AudioAttributes exist only from Lollipop on, so older devices use
        // the deprecated constructor on the music stream.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? newSoundPoolWithAudio(maxStreams)
                : createLegacySoundPool(maxStreams);
    }

    /** Returns a random integer in [0, max] inclusive. */
    public static int randomInt(int max) {
        // nextInt excludes its bound, hence max + 1: max 3 yields 0 to 3. max must be at least 0,
        // because a bound of 0 or less makes nextInt throw IllegalArgumentException.
        return new Random().nextInt(max + 1);
    }

    public static boolean isTouchExplorationActive(Context context) {
        AccessibilityManager am = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean enabled = am.isEnabled();
        boolean touchExploration = am.isTouchExplorationEnabled();
        return enabled && touchExploration;
    }

    /** Returns a rotated copy of {@code source} at the given {@code angle} (0/90/180/270). */
    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        int finalWidth = source.getWidth();
        int finalHeight = source.getHeight();
        // Quarter turns swap width and height; other angles keep the source size.
        if (angle == 90 || angle == 270) {
            finalWidth = source.getHeight();
            finalHeight = source.getWidth();
        }
        Bitmap rotated = Bitmap.createBitmap(finalWidth, finalHeight, source.getConfig());
        Canvas canvas = new Canvas(rotated);
        Rect rect = new Rect(0, 0, finalWidth, finalHeight);
        Matrix matrix = new Matrix();
        float px = rect.exactCenterX();
        float py = rect.exactCenterY();
        // The matrix moves the source center to the origin, rotates about it, then moves it to the
        // destination center. A 200x100 source turned 90 degrees lands centered at (50, 100) in a
        // 100x200 bitmap.
        matrix.postTranslate(-source.getWidth() / 2, -source.getHeight() / 2);
        matrix.postRotate(angle);
        matrix.postTranslate(px, py);
        // Filtering and antialiasing smooth the resampled pixels.
        canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        matrix.reset();
        return rotated;
    }

    /** Decodes a raw resource image and closes its stream. */
    public static Bitmap decodeRawResource(Context context, int resId) {
        InputStream in = context.getResources().openRawResource(resId);
        // decodeStream returns null for data it cannot decode. The stream is closed either way,
        // and a failure to close is only printed.
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap loadScaledBitmap(Context context, int resId, int width, int height) {
        Bitmap raw = decodeRawResource(context, resId);
        Bitmap scaled = Bitmap.createScaledBitmap(raw, width, height, true);
        // The full-size decode is recycled once the scaled copy exists, so callers receive only
        // the scaled bitmap.
        raw.recycle();
        return scaled;
    }
}
