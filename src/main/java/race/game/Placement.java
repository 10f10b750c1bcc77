package race.game;

/**
 * Holds an obstacle type: its image and sound resources, its size and its travel offset.
 */
public class Placement {

    /**
     * Plain mutable holder whose public fields are changed in place.
     */
    public Placement(int imageResId, int soundResId, int width, int height, int travelOffset) {
        this.imageResId = imageResId;
        this.soundResId = soundResId;
        this.width = width;
        this.height = height;
        this.travelOffset = travelOffset;
    }

    public int imageResId;

    public int soundResId;

    public int width;

    public int height;

    public int travelOffset;
}
