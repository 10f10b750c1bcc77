/*
 * Shows a car image on the game layout and moves it between lanes in small timed steps. The
 * constructor sizes and places the car from LayoutSizes and adds it to GameState.gameLayout, so
 * that layout and the lane count must exist first. changeLane sets the new lane at once and posts
 * glideTask, which reposts itself on the car's Handler until the car is centred on that lane.
 * status keeps a second change from starting before the first ends, and stop cancels any pending
 * glide step.
 */
package com.talvaro.race2gether;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;

import androidx.appcompat.widget.AppCompatImageView;

import race.game.GameState;
import race.game.GameUtils;
import race.game.LayoutSizes;

/**
 * A car driving up the road: index 0 is the player's car, index 1 the other car that the game
 * steers. It adds itself to GameState.gameLayout and glides from lane to lane.
 */
public class Car extends AppCompatImageView {
    public int lane;                                   // The lane the car is in, or gliding to
    public int width;                                  // The width of the car image in pixels
    public int height;                                 // The height of the car image in pixels
    public float positionY;                            // The vertical centre of the car
    /**
     * 0 while stopped, 1 when running and ready to steer, 2 while changing lane.
     */
    public int status = 0;
    public int updateDelay = 10;                       // The time between glide updates in milliseconds
    /**
     * With the defaults a lane change takes 15 updates about 10 ms apart, so roughly 150 ms.
     */
    public int glideSteps = 15;                        // The number of updates one lane change takes
    public int glideStep;                              // The updates done in the current lane change
    public float glideStartX;                          // Where the current lane change started
    public Handler handler = new Handler();
    public Runnable glideTask = new Runnable() {       // Moves the car toward its lane's centre
        public void run() {
            glideStep++;
            // targetX is the left edge that centres the car on its lane; width / 2 is integer
            // division.
            float targetX = LayoutSizes.laneCenter(lane) - width / 2;
            if (glideStep >= glideSteps) {
                // Arrived: ready to steer again
                setX(targetX);
                status = 1;
                return;
            }
            // This is a linear step: at glideStep 5 of 15 the car is a third of the way from
            // glideStartX to targetX.
            setX(glideStartX + (targetX - glideStartX) * glideStep / glideSteps);
            handler.postDelayed(glideTask, updateDelay);
        }
    };

    public Car(Context context, int index) {
        super(context);
        width = LayoutSizes.carWidth;
        height = LayoutSizes.carWidth * 2;
        Bitmap bitmap = GameUtils.loadScaledBitmap(context, index == 0 ? R.raw.img_player_car : R.raw.img_other_car, width, height);
        setImageBitmap(bitmap);
        // Add view to the layout
        GameState.gameLayout.addView(this);
        // Both cars sit above the wheel, the other car one and a half car heights ahead, in the
        // middle lane and the lane to its left.
        lane = Math.max(GameState.laneCount / 2 - index, 0);
        // positionY is the centre: the player's car bottom sits gap pixels above the view's
        // bottom, and index 1 is lifted a further height * 3 / 2 in integer arithmetic.
        positionY = LayoutSizes.viewHeight - LayoutSizes.gap - height / 2 - index * height * 3 / 2;
        setX(LayoutSizes.laneCenter(lane) - width / 2);
        setY(positionY - height / 2);
    }

    public float getCarTop() {
        return positionY - height / 2;
    }

    public float getCarBottom() {
        return positionY + height / 2;
    }

    /**
     * The car's rectangle in layout coordinates, shrunk by the fraction f of its size.
     */
    public Rect getCollisionRect(float f) {
        // Each side is inset by half of f, so the rectangle stays centred: width 100 and f 0.2
        // give an inset of 10 and a width of 80. It starts from getX and getY, so a car mid-glide
        // collides where it is drawn.
        int left = Math.round(getX() + width * f / 2);
        int top = Math.round(getY() + height * f / 2);
        return new Rect(left, top, Math.round(left + width * (1 - f)), Math.round(top + height * (1 - f)));
    }

    public int getStatus() {
        return status;
    }

    /**
     * Moves one lane left (1) or right (2) when the car is ready to steer and that lane is on the road.
     */
    public void changeLane(int direction) {
        // Any direction other than 1 counts as right.
        int target = direction == 1 ? lane - 1 : lane + 1;
        // Touches during a glide (status 2) or while stopped are dropped, as are moves past lane 0
        // or the last lane.
        if (status != 1 || target < 0 || target >= GameState.laneCount) return;
        status = 2;
        // lane takes the target at once, so readers see the new lane while the car is still
        // gliding.
        lane = target;
        glideStep = 0;
        glideStartX = getX();
        handler.postDelayed(glideTask, updateDelay);
    }

    public void start() {
        status = 1;
    }

    /**
     * Stops the car; a lane change in progress ends in its lane.
     */
    public void stop() {
        // Removing the pending glide step first keeps it from setting status back to 1 after the
        // stop.
        handler.removeCallbacks(glideTask);
        setX(LayoutSizes.laneCenter(lane) - width / 2);
        status = 0;
    }

    public void release() {
        stop();
        GameState.gameLayout.removeView(this);
    }
}
