/*
 * Covers the two steering inputs that rely on system services: touch exploration over the arrow
 * cells and tilt from the accelerometer and magnetic sensor. Each test configures the
 * accessibility or sensor manager through controller.get() before StartApp.start runs setup. It
 * then starts a medium level, clears the road with MainActivityTest.clearRoad and checks the
 * player's lane after each input.
 */
package com.talvaro.race2gether;

import static com.talvaro.race2gether.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import race.game.GameState;

/** Steering that needs the device set up before MainActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class SteeringTest {
    /**
     * Built but not set up, so a test can reach the activity's system services before it starts.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);

    void exploreCell(Cell cell) {
        // A hover-enter event, as touch exploration sends when a finger moves onto the cell.
        cell.dispatchPopulateAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER));
    }

    @Test
    public void cellsSteerWithTouchExploration() {
        AccessibilityManager manager = (AccessibilityManager) controller.get().getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setTouchExplorationEnabled(true);
        MainActivity activity = StartApp.start(controller);
        // The first cell is on the left of the road and the last on the right.
        Cell left = activity.cells.get(0);
        Cell right = activity.cells.get(activity.cells.size() - 1);
        assertTrue(left.position < 0 && right.position > 0);

        // Before a level, exploring cells leaves the wheel unturned.
        exploreCell(left);
        exploreCell(left);
        assertNull(GameState.steeringWheel.rotatedBitmap);

        activity.findViewById(R.id.button_play_medium).performClick();
        MainActivityTest.clearRoad();
        // The first hover on the left cell leaves the car in lane 1 and the second moves it to
        // lane 0; after the glide one hover on the right cell brings it back to 1.
        exploreCell(left);
        assertEquals(1, GameState.playerCar.lane);
        exploreCell(left);
        assertEquals(0, GameState.playerCar.lane);
        MainActivityTest.glide();
        exploreCell(right);
        assertEquals(1, GameState.playerCar.lane);
    }

    void tilt(SensorManager sensors, float pitch) {
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            // Gravity split for pitch p: 0 gives (0, 0, 9.81), lying flat, and 0.5 gives about (0,
            // -4.70, 8.61); the magnetic reading stays fixed.
            float[] values = type == Sensor.TYPE_ACCELEROMETER
                    ? new float[]{0, -9.81f * (float) Math.sin(pitch), 9.81f * (float) Math.cos(pitch)}
                    : new float[]{0, 20, -40};
            Sensor sensor = sensors.getDefaultSensor(type);
            // Both sensor types are sent each time, with the same timestamp.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
        }
    }

    @Test
    public void tiltSteersThePlayersCar() {
        SensorManager sensors = (SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE);
        // The sensors are added before start so the activity can find them.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        MainActivity activity = StartApp.start(controller);
        activity.findViewById(R.id.button_play_medium).performClick();
        MainActivityTest.clearRoad();
        tilt(sensors, 0);
        // Held flat for 500 ms, the car stays in lane 1.
        idle(500);
        assertEquals(1, GameState.playerCar.lane);
        // Tilting by 0.5 moves it left to lane 0 within 50 ms; after levelling and the glide, -0.5
        // brings it back to 1.
        tilt(sensors, 0.5f);
        idle(50);
        assertEquals(0, GameState.playerCar.lane);
        tilt(sensors, 0);
        MainActivityTest.glide();
        tilt(sensors, -0.5f);
        idle(50);
        assertEquals(1, GameState.playerCar.lane);
    }
}
