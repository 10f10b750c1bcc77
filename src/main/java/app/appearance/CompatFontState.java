package app.appearance;

/** Holds the flag that makes text appearances load their font synchronously. */
public class CompatFontState {
    /**
     * When true, applyFont loads through loadTypeface synchronously instead of asynchronously.
     */
    public static boolean compatFontLoading;

    public static boolean getCompatFontLoading() {
        return compatFontLoading;
    }
}
