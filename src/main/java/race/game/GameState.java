/*
 * Static, process-wide game state that other classes read and write directly: the obstacle list
 * and its types, both cars, the lane count, audio handles, the layout and its widgets, and running
 * counters. Nothing here resets these values, so they persist until code assigns them again.
 */
package race.game;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.widget.RelativeLayout;

import com.talvaro.race2gether.Car;
import com.talvaro.race2gether.Obstacle;
import com.talvaro.race2gether.Score;
import com.talvaro.race2gether.SteeringWheel;

import java.util.ArrayList;

/**
 * Holds mutable game state shared across classes.
 */
public class GameState {

    public static ArrayList<Obstacle> obstacles = new ArrayList<Obstacle>();

    public static Car playerCar;

    public static Car otherCar;

    public static ArrayList<Placement> obstacleTypes = new ArrayList<Placement>();

    public static int laneCount;

    /**
     * Both pools are built when the class loads, each allowing one stream at a time.
     */
    public static SoundPool effectsPool = GameUtils.createSoundPool(1);

    public static SoundPool soundPool = GameUtils.createSoundPool(1);

    public static int engineStreamId;

    public static int crashSoundId;

    public static int pointSoundId;

    public static float distance;

    public static Score scoreBoard;

    public static MediaPlayer music;

    public static int musicPosition;

    public static int difficulty;

    public static RelativeLayout gameLayout;

    public static SteeringWheel steeringWheel;
    
    /**
     * Animator of the road.
     */
    public static RoadAnimator roadAnimator;

    public static int streak=0;

    public static int engineSoundId = 0;
}
