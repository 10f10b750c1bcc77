/*
 * Checks Geometry's maths helpers with small numbers: (1,1) to (4,5) is a 3-4-5 triangle, and from
 * (-1,2) the corners (3,0) and (3,4) lie 4 across and 2 up or down. lerp gives its start at 0, its
 * end at 1 and the midpoint, 6, at 0.5.
 */
package app.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GeometryTest {
    @Test
    public void distanceCornerReachAndInterpolation() {
        assertEquals(5f, Geometry.distance(1, 1, 4, 5), 1e-6);
        // from the rectangle's top-left corner the furthest is the bottom-right one; from its centre all are equal
        assertEquals(5f, Geometry.maxCornerDistance(0, 0, 0, 0, 3, 4), 1e-6);
        assertEquals(2.5f, Geometry.maxCornerDistance(1.5f, 2, 0, 0, 3, 4), 1e-6);
        // from a point left of the rectangle, the right-hand corners are furthest
        assertEquals((float) Math.hypot(4, 2), Geometry.maxCornerDistance(-1, 2, 0, 0, 3, 4), 1e-6);
        assertTrue(Geometry.canReach(1, 3, 2));
        assertFalse(Geometry.canReach(1, 3.5f, 2));
        assertEquals(2f, Geometry.lerp(2, 10, 0), 0);
        assertEquals(10f, Geometry.lerp(2, 10, 1), 0);
        assertEquals(6f, Geometry.lerp(2, 10, 0.5f), 0);
    }
}
