package race.game;

/**
 * Holds a placement's position, size and lane.
 */
public class Placement {

    /**
     * Plain mutable holder whose public fields are changed in place.
     */
    public Placement(int x, int y, int width, int height, int lane) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.lane = lane;
    }

    public int x;

    public int y;

    public int width;

    public int height;

    public int lane;
}
