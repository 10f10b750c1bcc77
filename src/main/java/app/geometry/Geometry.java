package app.geometry;

/**
 * Pure geometry and numeric helpers.
 * No android dependencies.
 */
public final class Geometry {

    /** Euclidean distance between two points. */
    public static float distance(float x1, float y1, float x2, float y2) {
        // Math.hypot avoids overflow and underflow in the intermediate squares.
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * The furthest distance from point (px, py) to any corner of
     * the axis-aligned rectangle defined by (left, top) and (right, bottom).
     */
    public static float maxCornerDistance(float px, float py,
                                          float left, float top,
                                          float right, float bottom) {
        // All four corners are measured because which one is furthest depends on where the point
        // lies, inside or outside the rectangle.
        float d1 = distance(px, py, left,  top);
        float d2 = distance(px, py, right, top);
        float d3 = distance(px, py, right, bottom);
        float d4 = distance(px, py, left,  bottom);
        return maxOfFour(d1, d2, d3, d4);
    }

    /**
     * Returns true if {@code from} plus {@code reachDistance}
     * is at least {@code target}.
     */
    public static boolean canReach(float from, float target, float reachDistance) {
        return from + reachDistance >= target;
    }

    /**
     * Linear interpolation between two values.
     * {@code part=0} returns {@code source}, {@code part=1} returns {@code target}.
     */
    public static float lerp(float source, float target, float part) {
        // With this form, part=1 gives exactly target; a part outside [0, 1] extrapolates.
        return (1 - part) * source + part * target;
    }

    /** Returns the largest of four float values. */
    public static float maxOfFour(float a, float b, float c, float d) {
        // Comparisons are strict, so ties fall through to later arguments, which return the same
        // value.
        if (a > b && a > c && a > d) return a;
        if (b > c && b > d) return b;
        return c > d ? c : d;
    }
}
