/*
 * Parses a text-appearance style into fixed size, color, style, family and shadow fields, and
 * applies them to a TextPaint through updateDrawState. Font handling shares two mutable fields,
 * typeface and fontResolved. The synchronous path (loadTypeface, chosen when CompatFontState's
 * flag is set) and the asynchronous path (loadFontAsync with a ResourcesCompat callback) both
 * cache their result there. Once fontResolved is true, later calls reuse the cached typeface. When
 * no font resource loads, applyDefaultTypeface builds a fallback from the family name or the
 * typeface index.
 */
package app.appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.core.content.res.ResourcesCompat;

import com.talvaro.race2gether.R;

/**
 * Reads styled attributes from a text-appearance style resource and
 * applies them to a TextPaint.
 */
public class TextAppearance {

    // ---- Raw parsed values ----
    public final float textSize;
    public final ColorStateList textColor;
    public final int textStyle;
    public final int typefaceIndex;
    public final int fontFamilyId;
    public final String fontFamily;
    public final ColorStateList shadowColor;
    public final float shadowDx;
    public final float shadowDy;
    public final float shadowRadius;

    // ---- Resolved typeface ----
    public Typeface typeface;
    /**
     * Set true once loading has finished or failed, or when the context is restricted; from then
     * on loadTypeface and loadFontAsync use the cached typeface.
     */
    public boolean fontResolved = false;

    public TextAppearance(Context context, int styleResId) {
        // The array is recycled at the end of the constructor, so every read has to happen before
        // that.
        TypedArray a = context.obtainStyledAttributes(styleResId, R.styleable.TextAppearance);

        textSize = a.getDimension(R.styleable.TextAppearance_android_textSize, 0);
        textColor = AttributeResolver.resolveColorStateList(context, a,
                R.styleable.TextAppearance_android_textColor);

        // These two attributes are read but not used further
        AttributeResolver.resolveColorStateList(context, a,
                R.styleable.TextAppearance_android_textColorHint);
        AttributeResolver.resolveColorStateList(context, a,
                R.styleable.TextAppearance_android_textColorLink);

        textStyle     = a.getInt(R.styleable.TextAppearance_android_textStyle, 0);
        typefaceIndex = a.getInt(R.styleable.TextAppearance_android_typeface, 1);

        // The app-namespace fontFamily wins when present; otherwise android:fontFamily is read.
        int fontFamilyAttr = AttributeResolver.selectAttr(a,
                R.styleable.TextAppearance_fontFamily,
                R.styleable.TextAppearance_android_fontFamily);
        // The id is 0 when the attribute holds a plain family name rather than a font resource.
        // The string copy keeps that name for the fallback in applyDefaultTypeface.
        fontFamilyId = a.getResourceId(fontFamilyAttr, 0);
        fontFamily   = a.getString(fontFamilyAttr);

        // textAllCaps is read but not applied here
        a.getBoolean(R.styleable.TextAppearance_textAllCaps, false);

        shadowColor  = AttributeResolver.resolveColorStateList(context, a,
                R.styleable.TextAppearance_android_shadowColor);
        shadowDx     = a.getFloat(R.styleable.TextAppearance_android_shadowDx, 0);
        shadowDy     = a.getFloat(R.styleable.TextAppearance_android_shadowDy, 0);
        shadowRadius = a.getFloat(R.styleable.TextAppearance_android_shadowRadius, 0);

        a.recycle();
    }

    /** Applies this appearance to {@code paint}, loading the font if possible. */
    public void updateDrawState(Context context, TextPaint paint, ResourcesCompat.FontCallback callback) {
        applyFont(context, paint, callback);

        // The color is picked for the paint's current drawableState, using the list's default
        // color for states it does not match. Without a textColor the paint becomes black.
        paint.setColor(textColor != null
                ? textColor.getColorForState(paint.drawableState, textColor.getDefaultColor())
                : Color.BLACK);

        int shadowColorVal = shadowColor != null
                ? shadowColor.getColorForState(paint.drawableState, shadowColor.getDefaultColor())
                : 0;
        // With no shadowColor the color is 0, and with the default radius of 0 the shadow layer is
        // cleared.
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColorVal);
    }

    public void applyFont(Context context, TextPaint paint, ResourcesCompat.FontCallback callback) {
        if (CompatFontState.getCompatFontLoading()) {
            applyTypefaceToPaint(paint, loadTypeface(context));
            return;
        }

        loadFontAsync(context, paint, callback);
        // If the request has not completed yet, the paint gets the fallback typeface that
        // loadFontAsync prepared. When fontResolved was already set, loadFontAsync has applied the
        // cached face itself.
        if (!fontResolved) {
            applyTypefaceToPaint(paint, typeface);
        }
    }

    public Typeface loadTypeface(Context context) {
        if (fontResolved) return typeface;

        // Restricted contexts skip the font lookup and go straight to the fallback.
        if (!context.isRestricted()) {
            try {
                typeface = ResourcesCompat.getFont(context, fontFamilyId);
                if (typeface != null) {
                    typeface = Typeface.create(typeface, textStyle);
                }
            } catch (UnsupportedOperationException | Resources.NotFoundException e) {
                // Font not available — fall back silently
            } catch (Exception e) {
                // Any other failure falls back the same way
            }
        }

        // Fills typeface only if the load left it null, so a loaded font is kept.
        applyDefaultTypeface();
        fontResolved = true;
        return typeface;
    }

    public void loadFontAsync(final Context context,
                               final TextPaint paint,
                               final ResourcesCompat.FontCallback callback) {
        if (fontResolved) {
            applyTypefaceToPaint(paint, typeface);
            return;
        }

        // A fallback typeface is stored before the request, so the paint has a face to use while
        // the font loads.
        applyDefaultTypeface();

        if (context.isRestricted()) {
            fontResolved = true;
            applyTypefaceToPaint(paint, typeface);
            return;
        }

        try {
            ResourcesCompat.FontCallback asyncCallback = new ResourcesCompat.FontCallback() {
                @Override
                public void onFontRetrieved(Typeface tf) {
                    assignTypeface(TextAppearance.this, Typeface.create(tf, textStyle));
                    applyTypefaceToPaint(paint, tf);
                    setFontResolved(TextAppearance.this, true);
                    // The caller's callback runs after the cache is updated, so it must be
                    // non-null whenever a request is made.
                    callback.onFontRetrieved(tf);
                }

                @Override
                public void onFontRetrievalFailed(int reason) {
                    // applyDefaultTypeface only fills a null typeface, so the fallback set before
                    // the request normally stays. Marking the appearance resolved stops
                    // loadFontAsync from making further requests.
                    resolveFallback(TextAppearance.this);
                    setFontResolved(TextAppearance.this, true);
                    callback.onFontRetrievalFailed(reason);
                }
            };

            ResourcesCompat.getFont(context, fontFamilyId, asyncCallback, null);
        } catch (UnsupportedOperationException | Resources.NotFoundException e) {
            // Silent fallback
        } catch (Exception e) {
            // Any other failure falls back the same way
        }
    }

    /**
     * Falls back to a typeface built from {@link #fontFamily},
     * or else from {@link #typefaceIndex}.
     */
    public final void applyDefaultTypeface() {
        // The index-based fallback below runs only when no family name is given.
        if (typeface == null && fontFamily != null) {
            typeface = Typeface.create(fontFamily, textStyle);
        }
        if (typeface == null) {
            // Index 1 is sans serif, 2 serif and 3 monospace; 0 and any other value give the
            // default face.
            switch (typefaceIndex) {
                case 1:
                    typeface = Typeface.SANS_SERIF;
                    break;
                case 2:
                    typeface = Typeface.SERIF;
                    break;
                case 3:
                    typeface = Typeface.MONOSPACE;
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }
            if (typeface != null) {
                typeface = Typeface.create(typeface, textStyle);
            }
        }
    }

    /** Applies {@code typeface} and render-time style flags to {@code paint}. */
    public void applyTypefaceToPaint(TextPaint paint, Typeface typeface) {
        paint.setTypeface(typeface);
        // Simulate styles not covered by the face itself
        int targetStyle = textStyle & ~typeface.getStyle();
        paint.setFakeBoldText((targetStyle & Typeface.BOLD) != 0);
        paint.setTextSkewX((targetStyle & Typeface.ITALIC) != 0 ? -0.25f : 0.0f);
        // The text size is set here too, so every font path also applies the parsed size; an
        // absent textSize gives 0.
        paint.setTextSize(textSize);
    }

    /** Static setter used from the fontCallback anonymous class. */
    public static Typeface assignTypeface(TextAppearance ta, Typeface tf) {
        ta.typeface = tf;
        return tf;
    }

    /** Static setter used from the fontCallback anonymous class. */
    public static boolean setFontResolved(TextAppearance ta, boolean val) {
        ta.fontResolved = val;
        return val;
    }

    /** Static helper used from the fontCallback anonymous class. */
    public static void resolveFallback(TextAppearance ta) {
        ta.applyDefaultTypeface();
    }
}
