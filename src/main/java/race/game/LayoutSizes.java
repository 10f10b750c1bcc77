/*
 * Static screen-derived sizes; initSizes must run before any of them is read.
 */
package race.game;

import android.content.Context;
import android.util.TypedValue;

/**
 * Layout geometry helpers.
 */
public class LayoutSizes {

    public static int unit;

    public static int doubleUnit;

    public static int tinyUnit;

    public static int gap;

    public static int smallGap;

    public static int spacing;

    public static int tileSize;

    public static int shortSide;

    public static int longSide;

    public static int viewWidth;

    public static int viewHeight;

    public static int laneOffset;

    public static int laneWidth;

    public static int sideWidth;

    public static float maxSpeed;

    public static int medalSize;

    public static int carWidth;

    public static int arrowHeight;

    public static void initSizes(Context context, int width, int height) {
        // Normalizes orientation so longSide always holds the larger dimension.
        if (width > height) {
            longSide = width;
            shortSide = height;
        } else {
            longSide = height;
            shortSide = width;
        }

        // The road view spans a third of the long side and the full short side.
        viewWidth = longSide / 3;
        viewHeight = shortSide;
        // Ten millimetres converted to whole pixels for the current display.
        spacing = Math.round(TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_MM, 10.0f,
        context.getResources().getDisplayMetrics()
        ));
        gap = spacing;
        smallGap = gap / 3;
        arrowHeight = shortSide / 3;
        // Most sizes derive from unit, one eighteenth of the road width: a width of 720 px gives
        // unit 40, lanes of 80 and sides of 40.
        unit = viewWidth / 18;
        doubleUnit = unit * 2;
        tinyUnit = unit / 10;
        laneWidth = unit * 2;
        sideWidth = unit;
        carWidth = longSide/24;
        medalSize = (shortSide / 14);
        maxSpeed = 8*unit;
    }

    public static int laneCenter(int laneID) {
        // laneOffset is set by RoadAnimator.buildRoadBitmap. With an offset of 920 and a lane
        // width of 80, lane 1 centers at 920 + 80 + 40 = 1040.
        return laneOffset + (laneWidth * laneID) + laneWidth / 2;
    }
}
