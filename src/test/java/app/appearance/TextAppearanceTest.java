/*
 * Checks that TextAppearance.updateDrawState writes a style's size, colour and typeface onto a
 * TextPaint whether CompatFontState.compatFontLoading is on or off. apply sets that static flag,
 * builds the appearance from the Large AppCompat style and paints with a chosen drawable state;
 * resetFlag clears the flag after each test so it cannot carry into others.
 */
package app.appearance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.res.ResourcesCompat;

import com.talvaro.race2gether.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextAppearanceTest {
    Context context = RuntimeEnvironment.getApplication();
    /**
     * The callback does nothing: the assertions read the paint directly once updateDrawState
     * returns.
     */
    ResourcesCompat.FontCallback callback = new ResourcesCompat.FontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface) {
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
        }
    };

    @After
    public void resetFlag() {
        CompatFontState.compatFontLoading = false;
    }

    TextPaint apply(boolean compatFontLoading, int[] state) {
        context.setTheme(R.style.AppTheme);
        CompatFontState.compatFontLoading = compatFontLoading;
        TextAppearance appearance = new TextAppearance(context, R.style.TextAppearance_AppCompat_Large);
        TextPaint paint = new TextPaint();
        paint.drawableState = state;
        appearance.updateDrawState(context, paint, callback);
        // fontResolved must follow the flag: set when compat loading is on, clear when it is off.
        assertEquals(compatFontLoading, appearance.fontResolved);
        return paint;
    }

    @Test
    public void appliesSizeColourAndTypefaceOnBothPaths() {
        // 22 sp converted with the display metrics is the expected large text size in pixels.
        float large = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22, context.getResources().getDisplayMetrics());
        int[] enabled = {android.R.attr.state_enabled};
        for (boolean compatFontLoading : new boolean[]{true, false}) {
            TextPaint paint = apply(compatFontLoading, enabled);
            assertEquals(large, paint.getTextSize(), 0.01);
            assertNotNull(paint.getTypeface());
            assertFalse(paint.isFakeBoldText());
            assertEquals(0, paint.getShadowLayerColor());
            // The colour differs between the enabled state and an empty state, so it comes from a
            // state list chosen by drawableState.
            assertNotEquals(paint.getColor(), apply(compatFontLoading, new int[0]).getColor());
        }
        // With no font family the typeface index (default 1) picks the face.
        TextPaint paint = new TextPaint();
        new TextAppearance(context, android.R.style.TextAppearance).updateDrawState(context, paint, callback);
        assertEquals(Typeface.SANS_SERIF, paint.getTypeface());
    }
}
