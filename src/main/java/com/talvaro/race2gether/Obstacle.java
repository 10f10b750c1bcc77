package com.talvaro.race2gether;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.SoundPool;
import android.os.Handler;

import androidx.appcompat.widget.AppCompatImageView;

import race.game.GameState;
import race.game.GameUtils;
import race.game.LayoutSizes;
import race.game.Placement;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An obstacle is defined as a car or truck that is moving toward the player car and must be avoided.
 * This class defines a particular obstacle that the player will see and avoid. It handles its own
 * looping task to keep itself moving.
 */
public class Obstacle extends AppCompatImageView implements Comparable<Obstacle> {
    /**
     * Stored so spawn() can load bitmaps and sounds long after construction.
     */
    public Context context;
    public SoundPool soundPool = GameUtils.createSoundPool(1);     // Holds this obstacle's passing sound.
    public int soundId = -1;                           // The ID for this obstacle's passing sound
    public int lane;                                   // The lane where the car or truck is moving.
    public int width;                                  // The width of this obstacle image in pixels (depends on obstacle type)
    public int height;                                 // The height of this obstacle image in pixels (depends on obstacle type)
    public float positionY;                            // The current vertical position of the obstacle (X is fixed, determined by its lane).
    public float positionX;
    public Bitmap bitmap = null;                       // The bitmap used to show the current obstacle
    /**
     * Speed in pixels per second is baseSpeed minus travelOffset, so the obstacle only moves down
     * while baseSpeed is larger than travelOffset.
     */
    public int baseSpeed;                              // Used with travelOffset to compute the obstacle's speed.
    // Animation-related fields...
    public int updateDelay = 5;                        // The amount of time between animation updates in milliseconds
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so obstacles must be
     * created on a thread that has one, normally the UI thread.
     */
    public Handler handler = new Handler();            // The handler used to start and stop the updates task
    public Runnable updateTask = new Runnable() {      // This runnable will update the animated images
        public void run() {
            // Update the vertical position using a constant speed (baseSpeed - travelOffset pixels
            // per second) measured from the start time.
            long elapsedMilliseconds = System.currentTimeMillis() - startTime;
            // Position comes from total elapsed time, not per-frame steps, so late or skipped
            // frames don't change the speed. For example, baseSpeed 300 and travelOffset 100 give
            // 200 px/s, and after 1500 ms the obstacle is 300 px below startY.
            positionY = startY + elapsedMilliseconds * (baseSpeed - travelOffset) / 1000;
            // Set the position using X and Y
            setPosition(positionX, positionY);

            // Yes. loop forever. We don't want to stop the update task.
            // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            // Now, test if the obstacle has moved past the bottom of the view. If so, then
            // we know the player has avoided hitting that obstacle. The traffic in that
            // lane will once again resume.
            // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
            if  (positionY > LayoutSizes.viewHeight + bitmap.getHeight()/2) {
                // Stop playing this sound, and redraw obstacle at a randomly chosen location.
                stop();
                // Increment the player's streak
                GameState.streak++;
                // The scoreboard shows the streak, so it is redrawn after every passed obstacle.
                GameState.scoreBoard.setNum(GameState.streak);
                // Play the "good" sound
                GameState.soundPool.play(GameState.pointSoundId, 0.3f, 0.3f, 0, 0, 1.0f);
                // Increase difficulty as the player continues playing... increase speed if needed
                if (GameState.distance > 2.5) {
                    // The distance shrinks by 0.045 per passed obstacle until it is 2.5 or less.
                    // From 3.0 that takes 12 passes.
                    GameState.distance -= 0.045f;
                    LayoutSizes.tileSize = Math.round(LayoutSizes.viewHeight * 2 / GameState.distance);
                    // The road animator receives the same distance value, so the road and the
                    // obstacles change together.
                    GameState.roadAnimator.setSpeed(GameState.distance);
                    // Recompute the obstacle travel offsets from the current tile size.
                    updateObstacleSizes();
                }
                // Respawn this obstacle in the same lane with a random type
                spawn(lane, GameUtils.randomInt(GameState.obstacleTypes.size()-1));
            }
            // This repost runs even after stop() on the pass above. The respawned obstacle keeps
            // animating, so the loop never ends on its own; only pause() or stop() from outside
            // ends it.
            handler.postDelayed(updateTask, updateDelay);
        }
    };
    public long startTime;     // The starting time of the obstacle's animation
    public float startY;       // The starting vertical position of this obstacle
    public float travelOffset;
    /**
     * Zero means "not paused since the last resume", and resume() relies on that.
     */
    public long pauseTime;     // Track the pause time of the animation

    /**
     * GameState.gameLayout and GameState.steeringWheel must already exist, because both are used
     * here. A lane of -1 marks the obstacle as unplaced, and getFreeLane() skips it.
     */
    public Obstacle(Context context, int lane) {
        super(context);
        // Save the context
        this.context = context;

        // Add view to the layout
        GameState.gameLayout.addView(this);
        // Make sure the steering wheel has a better z-order than this obstacle
        GameState.steeringWheel.bringToFront();
        // No lane assigned yet
        this.lane = -1;
    }

    /**
     * Draws the obstacle in the specified lane using the specified type of image.
     * @param lane The lane to use.
     * @param type The index of the obstacle type (car or truck) to draw
     */
    public void spawn(int lane, int type) {
        // The base speed in pixels per second
        baseSpeed = LayoutSizes.tileSize;
        // Get the obstacle file
        int obstacleResId = GameState.obstacleTypes.get(type).imageResId;
        // A sound resource of -1 means none; the travel offset is in pixels.
        width = GameState.obstacleTypes.get(type).width;
        height = GameState.obstacleTypes.get(type).height;
        int soundResource = GameState.obstacleTypes.get(type).soundResId;
        // spawn() assigns this.lane before getRandomNewPosition(), because that method reads the
        // lane field.
        int typeTravelOffset = GameState.obstacleTypes.get(type).travelOffset;
        // Delete the old image (if any)
        if (bitmap != null) bitmap.recycle();

        // Set the scaled bitmap and the dimensions, location, and car position (index)
        bitmap = GameUtils.loadScaledBitmap(context, obstacleResId, width, height);
        // Place a new bitmap into the ImageView
        setImageBitmap(bitmap);
        // Set the traffic offset from the top
        travelOffset = typeTravelOffset;
        // Unload the old sound (if any) and load the new one
        if (soundResource != -1) {
            soundPool.unload(soundId);
            soundId = soundPool.load(context, soundResource, 1);
        }

        // Set the start time of the animation. We will need to restart the animation if it pauses.
        startTime = System.currentTimeMillis();
        // Designate a lane for this obstacle
        this.lane = lane;
        // Set the starting Y to a value OK for the lane
        startY = getRandomNewPosition();
        // Set its position to the new location
        setPosition(LayoutSizes.laneCenter(this.lane), startY);
        // No pause so far
        pauseTime = 0;
    }

    /**
     * Finds the topmost obstacle position in this obstacle's lane and its neighbouring lanes, and then
     * finds a random Y position above it off the top of the view for this current obstacle.
     * @return A randomly chosen -Y position that carefully places the obstacle different than others
     */
    public float getRandomNewPosition() {
        // Get the current nearest obstacle in each of the possible lanes.
        float ly = getNearestYInLane(lane-1);
        // Neighbours outside 0..laneCount-1 report 100000, so an edge lane is compared only with
        // the lanes that exist.
        float y = getNearestYInLane(lane);
        float ry = getNearestYInLane(lane+1);
        // Now, we know which obstacle is the topmost of these lanes, and can use it as the reference for this new obstacle.
        float testY = (ly < y)?ly:y;
        // The smallest Y is the topmost obstacle, since Y grows downward.
        testY = (ry < testY)?ry:testY;
        // Now, we use testY as our reference.
        if (testY == 100000){
            // This test value means the lanes are free. Randomly pick a Y just out of the
            // sight of the player. (It isn't too near the center... cars need time to travel only
            // far enough so they don't overlap each other in the display.
            return -GameUtils.randomInt(GameState.laneCount+1) * LayoutSizes.doubleUnit;
        }
        // Randomly pick a distance in front of (minus Y) the test Y position.
        testY -= LayoutSizes.maxSpeed * (GameUtils.randomInt(9)+10) / 10.0f;
        // Ensure we are at most -height, so the obstacle starts off the top of the display.
        if (testY > -height) testY = -height;

        // Return the value found
        return testY;
    }

    /**
     * Gets a free lane for a new obstacle to be placed into
     * @return The lane chosen
     */
    public static int getFreeLane() {
        // We can use this to select a random lane that is not occupied by an obstacle.
        boolean[] canUse = new boolean[GameState.laneCount];
        // Initialize to all available.
        for (int i = 0; i < GameState.laneCount; i++) {
            // Every lane starts free. Only obstacles with a lane of 0 or more mark a lane as used.
            canUse[i] = true;
        }
        // Scan for occupied lanes
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            if (GameState.obstacles.get(i).lane >= 0) {
                // A lane of laneCount or more would index past canUse, so spawned lanes must stay
                // below laneCount.
                canUse[GameState.obstacles.get(i).lane] = false;
            }
        }
        // Try up to 10 times to choose a free lane randomly.
        for (int i = 0; i < 10; i++) {
            int lane = GameUtils.randomInt(GameState.laneCount - 1);
            // Random tries spread new obstacles across lanes. The scan below still finds a free
            // lane when all tries miss.
            if (canUse[lane]) return lane;
        }
        // Otherwise (that fails), return the first free lane
        for (int i = 0; i < GameState.laneCount; i++) {
            if (canUse[i]) {
                return i;
            }
        }
        // -1 means every lane is occupied, or laneCount is 0, and callers must handle it.
        return -1;
    }

    /**
     * Gets the Y value of the top of the obstacle
     * @return Top of the obstacle in pixels.
     */
    public float getObstacleTop() {
        // height / 2 is integer division. With height 101 and positionY 500, the top is 450 and
        // the bottom 550, so the span is 100 px.
        return positionY - height / 2;
    }

    /**
     * Gets the Y value of the bottom of the obstacle
     * @return Bottom of the obstacle in pixels
     */
    public float getObstacleBottom() {
        return positionY + height / 2;
    }

    /**
     * Returns the smallest Y position of the obstacles in the specified lane.
     * @param lane The lane to scan for the nearest obstacle
     * @return The Y position of the nearest obstacle in the lane, or a large value (100,000) if none found.
     */
    public float getNearestYInLane(int lane) {
        // An out-of-range lane reports the same 100000 as an empty lane.
        if (lane < 0 || lane >= GameState.laneCount) return 100000.0f;
        // Start from the bottom-most position
        float highest = 100000.0f;
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            // Is this in the desired lane? Then, get the Y value of it.
            if (GameState.obstacles.get(i).lane == lane) {
                // The smallest positionY is the obstacle nearest the top of the view.
                if ((GameState.obstacles.get(i).positionY) < highest) {
                    // Found a new top
                    highest = GameState.obstacles.get(i).positionY;
                }
            }
        }
        // Return the found value. A value of 100000 means no obstacle was found in the lane.
        return highest;
    }

    /**
     * Gets the gap to the car in the specified lane, which will either be the distance to the
     * obstacle in its lane or 100,000 if none are in the lane.
     * @param car Our car
     * @param lane The lane to scan for the nearest obstacle
     * @return The car to obstacle gap
     */
    public static float getGapToCar(Car car, int lane) {
        // An out-of-range lane returns 0, not the empty-lane value 100000.
        if (lane < 0 || lane >= GameState.laneCount) return 0f;
        // Start nowhere
        float smallest = 100000.0f;
        // Scan all car positions in the specified lane
        ArrayList<Obstacle> lists = getLaneObstacles(lane);
        for (int i = 0 ; i < lists.size(); i++) {
            // The list is sorted top first. The loop stops at the first obstacle whose top is
            // below the car's bottom, so the result is the gap to the lowest obstacle above that
            // line. A car top of 800 and an obstacle bottom of 750 give 50, and an overlap gives a
            // negative gap.
            if (lists.get(i).getObstacleTop() > car.getCarBottom()) break;
            smallest = car.getCarTop() - lists.get(i).getObstacleBottom();
        }
        return smallest;
    }

    /**
     * Gets the rectangle used to draw this obstacle
     * @return The rectangle for drawing this obstacle
     */
    public Rect getRect() {
        // getX()/getY() are the top-left corner that setPosition() derives from the centre, so
        // this rect covers the image.
        return new Rect(
                Math.round(this.getX()),
                Math.round(this.getY()),
                Math.round(this.getX() + width),
                Math.round(this.getY() + height));
    }

    /**
     * Sets the position of the obstacle in the view. Note that this determines the location of the center
     * of the obstacle, and NOT the upper-left corner (as it is in many Android methods).
     * @param x The x position where the obstacle will be centered in the view.
     * @param y the y position where the obstacle will be centered in the view.
     */
    public void setPosition(float x, float y) {
        positionX = x;
        positionY = y;
        // Centring uses integer halves of width and height, which must be set before calling this.
        this.setX(positionX - width / 2);
        this.setY(positionY - height / 2);
    }

    /**
     * Get the list of obstacles in the specified lane, sorted by vertical position
     * @param lane The lane to extract
     * @return The obstacles in that lane
     */
    public static ArrayList<Obstacle> getLaneObstacles(int lane) {
        ArrayList<Obstacle> list = new ArrayList<>();
        for (int i = 0 ; i < GameState.obstacles.size(); i++) {
            if (GameState.obstacles.get(i).lane == lane) list.add(GameState.obstacles.get(i));
        }
        // Relies on compareTo() ordering by positionY ascending, top of the view first.
        Collections.sort(list);
        return list;
    }

    /**
     * Sets up the obstacle images including their standard resolution, taking on the unit of measure
     * that was determined when device was initialized.
     */
    public static void initObstacleTypes() {
        // Clearing first lets this run again without duplicating entries. The index order of cars
        // 0-3, trucks 4-5 and pickups 6-8 must match updateObstacleSizes() and the type index used
        // by spawn().
        GameState.obstacleTypes.clear();
        // Cars are 1 unit wide by 2 units high
        GameState.obstacleTypes.add(new Placement(R.raw.img_car_1,  R.raw.snd_carpassing1,  LayoutSizes.unit,   LayoutSizes.unit*2,   LayoutSizes.tileSize/3));
        // The travel offset lowers speed. With tileSize 300 and baseSpeed 300, cars move at
        // 200 px/s, pickups at 225 px/s and trucks at 240 px/s.
        GameState.obstacleTypes.add(new Placement(R.raw.img_car_2,  R.raw.snd_carpassing2,  LayoutSizes.unit,   LayoutSizes.unit*2,   LayoutSizes.tileSize/3));
        GameState.obstacleTypes.add(new Placement(R.raw.img_car_3,  R.raw.snd_carpassing3,  LayoutSizes.unit,   LayoutSizes.unit*2,   LayoutSizes.tileSize/3));
        GameState.obstacleTypes.add(new Placement(R.raw.img_car_4,  R.raw.snd_carpassing4,  LayoutSizes.unit,   LayoutSizes.unit*2,   LayoutSizes.tileSize/3));
        // Trucks are 1.5 units wide by 6 units high
        GameState.obstacleTypes.add(new Placement(R.raw.img_truck_1, R.raw.snd_carpassing1, LayoutSizes.unit*3/2, 6*LayoutSizes.unit,     LayoutSizes.tileSize/5));
        GameState.obstacleTypes.add(new Placement(R.raw.img_truck_2, R.raw.snd_carpassing1, LayoutSizes.unit*3/2, 6*LayoutSizes.unit,     LayoutSizes.tileSize/5));
        // Pick-up trucks are 1.5 units wide by 2.25 units high
        GameState.obstacleTypes.add(new Placement(R.raw.img_pickup_1, R.raw.snd_carpassing1, LayoutSizes.unit*3/2, LayoutSizes.unit*9/4,   LayoutSizes.tileSize/4));
        GameState.obstacleTypes.add(new Placement(R.raw.img_pickup_2, R.raw.snd_carpassing1, LayoutSizes.unit*3/2, LayoutSizes.unit*9/4,   LayoutSizes.tileSize/4));
        GameState.obstacleTypes.add(new Placement(R.raw.img_pickup_3, R.raw.snd_carpassing1, LayoutSizes.unit*3/2, LayoutSizes.unit*9/4,   LayoutSizes.tileSize/4));
    }

    /**
     * Recomputes the travel offsets of the obstacle types from the current tile size when the game speeds up.
     */
    public static void updateObstacleSizes() {
        // Cars
        GameState.obstacleTypes.get(0).travelOffset = LayoutSizes.tileSize/3;
        // Indices assume initObstacleTypes() has already filled all nine entries in its order.
        GameState.obstacleTypes.get(1).travelOffset = LayoutSizes.tileSize/3;
        GameState.obstacleTypes.get(2).travelOffset = LayoutSizes.tileSize/3;
        GameState.obstacleTypes.get(3).travelOffset = LayoutSizes.tileSize/3;
        // trucks
        GameState.obstacleTypes.get(4).travelOffset = LayoutSizes.tileSize/5;
        GameState.obstacleTypes.get(5).travelOffset = LayoutSizes.tileSize/5;
        // Pick-up trucks
        GameState.obstacleTypes.get(6).travelOffset = LayoutSizes.tileSize/4;
        GameState.obstacleTypes.get(7).travelOffset = LayoutSizes.tileSize/4;
        GameState.obstacleTypes.get(8).travelOffset = LayoutSizes.tileSize/4;
    }

    @Override
    public int compareTo(Obstacle f) {
        // Orders by vertical position only, so obstacles at the same Y compare equal.
        if  (this.positionY == f.positionY ) {
            return 0;
        }
        else if (this.positionY > f.positionY) {
            return 1;
        }
        else {
            return -1;
        }
    }

    /**
     * Resume the obstacle animation.
     */
    public void resume() {
        // If we don't yet have a pause time, do nothing.
        if (pauseTime != 0) {
            // Moves the start forward by the paused time so elapsed time excludes the pause. A
            // 2000 ms pause shifts startTime by 2000 ms, and the obstacle resumes where it
            // stopped.
            startTime += (System.currentTimeMillis() - pauseTime); // Start time is later by that amount.
            pauseTime = 0;
        }
        // Restart the task
        handler.removeCallbacks(updateTask);
        // Removing first keeps a single updateTask chain running even if resume() is called twice.
        handler.post(updateTask);
    }

    /**
     * Pause the obstacle animation.
     */
    public void pause() {
        // Get the time when we are being paused and stop the task
        pauseTime = System.currentTimeMillis();
        // The pause time is recorded so resume() can move startTime by how long the obstacle was
        // paused.
        handler.removeCallbacks(updateTask);
    }

    /**
     * Stops an animated car obstacle by stopping its update task and its playing sound.
     */
    public void stop() {
        handler.removeCallbacks(updateTask);
        // Stops this obstacle's sound as well as its animation.
        soundPool.stop(soundId);
    }

    /**
     * Stops the obstacle and takes it off the game layout.
     */
    public void release() {
        stop();
        GameState.gameLayout.removeView(this);
    }
}
