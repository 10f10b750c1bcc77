/*
 * Reads one attribute from a TypedArray the caller has already obtained. When the attribute points
 * at a resource id, AppCompatResources is tried first; otherwise the TypedArray's own getter is
 * used. The caller owns the array and must recycle it after these calls.
 */
package app.appearance;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

/**
 * Resolves styled attributes, preferring AppCompat resource lookups.
 */
public class AttributeResolver {

    public static ColorStateList resolveColorStateList(Context context,
                                                        TypedArray styledAttrs,
                                                        int attr) {
        // A resource id of 0 means the attribute holds an inline value rather than a reference, so
        // only nonzero ids go through AppCompatResources. A null result also drops through to the
        // plain TypedArray read.
        if (styledAttrs.hasValue(attr)) {
            int id = styledAttrs.getResourceId(attr, 0);
            if (id != 0) {
                ColorStateList list = AppCompatResources.getColorStateList(context, id);
                if (list != null) return list;
            }
        }
        return styledAttrs.getColorStateList(attr);
    }

    public static Drawable resolveDrawable(Context context,
                                            TypedArray styledAttrs,
                                            int attr) {
        if (styledAttrs.hasValue(attr)) {
            int id = styledAttrs.getResourceId(attr, 0);
            if (id != 0) {
                Drawable drawable = AppCompatResources.getDrawable(context, id);
                if (drawable != null) return drawable;
            }
        }
        return styledAttrs.getDrawable(attr);
    }

    public static TextAppearance resolveTextAppearance(Context context,
                                                         TypedArray styledAttrs,
                                                         int attr) {
        if (styledAttrs.hasValue(attr)) {
            int id = styledAttrs.getResourceId(attr, 0);
            if (id != 0) {
                // Each call builds a new TextAppearance, which obtains and recycles its own
                // TypedArray from this style id.
                return new TextAppearance(context, id);
            }
        }
        // Returns null when the attribute is absent or inline, so callers must check for null.
        return null;
    }

    /** Returns {@code preferred} if it exists in {@code attrs}, otherwise {@code fallback}. */
    public static int selectAttr(TypedArray attrs, int preferred, int fallback) {
        return attrs.hasValue(preferred) ? preferred : fallback;
    }
}
