/*
 * Drives MainActivity under Robolectric through the menu, each level, scoring, steering, crashes,
 * pauses, the sound test, sign-in and rankings. Each test gets a fresh activity from
 * StartApp.start and reads the game through GameState's static fields, which the activity fills
 * in. Posted work such as lane glides, the game tick and delayed music runs only when the helpers
 * idle the main looper. Other helpers click, touch an arrow, answer dialogs and move obstacles by
 * rewriting their startY and startTime.
 */
package com.talvaro.race2gether;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import race.game.GameState;
import race.game.IntPrefs;
import race.game.LayoutSizes;
import race.game.ScoreDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = StartApp.start(controller);
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due; idle(0) runs
     * only what is already due.
     */
    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(int id) {
        // idle(0) after the click lets work the click posted run before the caller asserts.
        activity.findViewById(id).performClick();
        idle(0);
    }

    /** The arrow image either side of the road. */
    ImageView arrow(boolean left) {
        // Only the exact ImageView class matches, so subclasses such as Car are skipped; it also
        // needs y > 0 and an x in the left or right third of longSide.
        for (int i = 0; i < GameState.gameLayout.getChildCount(); i++) {
            View v = GameState.gameLayout.getChildAt(i);
            if (v.getClass() == ImageView.class && v.getY() > 0
                    && (left ? v.getX() < LayoutSizes.longSide / 3 : v.getX() > LayoutSizes.longSide * 2 / 3)) {
                return (ImageView) v;
            }
        }
        return null;
    }

    /** Lets the player's car end its lane change. */
    static void glide() {
        // A glide takes about 15 steps of 10 ms; 100 rounds of 10 ms cap the wait at one second if
        // status never leaves 2.
        for (int i = 0; i < 100 && GameState.playerCar.getStatus() == 2; i++) {
            idle(10);
        }
    }

    /** Answers the latest dialog once it shows. */
    static AlertDialog answer(int button) {
        // The first idle lets a dialog that was only posted appear; the second runs what the
        // button click posted.
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle(0);
        return dialog;
    }

    void touch(View view) {
        // A single ACTION_DOWN at (10, 10) in the view's own coordinates, with no ACTION_UP.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /** Moves every obstacle far above the screen, so that none reaches the cars during a test. */
    static void clearRoad() {
        for (Obstacle obstacle : GameState.obstacles) {
            // Three view heights above the top, with startTime renewed together with startY.
            obstacle.startY = -LayoutSizes.viewHeight * 3;
            obstacle.startTime = System.currentTimeMillis();
        }
    }

    /** Puts the obstacle of the lane with its centre at y and keeps it there. */
    static Obstacle placeObstacle(int lane, float y) {
        for (Obstacle obstacle : GameState.obstacles) {
            if (obstacle.lane == lane) {
                obstacle.startY = y;
                obstacle.startTime = System.currentTimeMillis();
                // baseSpeed is an int, so travelOffset is rounded.
                obstacle.baseSpeed = Math.round(obstacle.travelOffset);
                return obstacle;
            }
        }
        return null;
    }

    @Test
    public void startShowsMenuAndHoldsHiddenGameLayout() {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The long side is the display width, as on a landscape display.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, LayoutSizes.longSide);
        assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
        for (int id : MainActivity.buttonIds) {
            assertTrue(activity.findViewById(id).hasOnClickListeners());
            assertTrue(((TextView) activity.findViewById(id)).getText().length() > 0);
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sign_in).getVisibility());
        TextView about = activity.findViewById(R.id.about_text);
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) about.getText()).getSpans(0, about.length(), URLSpan.class).length);

        // The game layout and its road, wheel and score board already exist but stay GONE until a
        // level starts.
        assertEquals(View.GONE, GameState.gameLayout.getVisibility());
        assertEquals(GameState.gameLayout, GameState.roadAnimator.topView.getParent());
        assertEquals(GameState.gameLayout, GameState.steeringWheel.getParent());
        assertEquals(GameState.gameLayout, GameState.scoreBoard.getParent());
        assertNotNull(arrow(true));
        assertNotNull(arrow(false));
        assertTrue(GameState.music.isPlaying());
        assertTrue(GameState.music.isLooping());
    }

    @Test
    public void eachLevelBuildsItsRoadCarsAndObstacles() {
        int[] buttons = {R.id.button_play_easy, R.id.button_play_medium, R.id.button_play_hard, R.id.button_play_pro};
        // Easy to pro build 2, 3, 5 and 7 lanes, with one obstacle per lane whose lane equals its
        // index.
        int[] lanes = {2, 3, 5, 7};
        for (int level = 0; level < 4; level++) {
            // Clearing playbacks first makes the check below see only this level's start sound.
            shadowOf(GameState.effectsPool).clearPlayed();
            click(buttons[level]);
            assertEquals(View.VISIBLE, GameState.gameLayout.getVisibility());
            assertEquals(View.GONE, activity.menuLayout.getVisibility());
            assertEquals(1, activity.gameState);
            assertEquals(lanes[level], GameState.roadAnimator.laneCount);
            assertEquals(lanes[level], GameState.obstacles.size());
            for (int i = 0; i < lanes[level]; i++) {
                assertEquals(i, GameState.obstacles.get(i).lane);
                assertTrue(GameState.obstacles.get(i).startY <= 0);
                assertEquals(GameState.gameLayout, GameState.obstacles.get(i).getParent());
            }
            assertTrue(GameState.playerCar.lane != GameState.otherCar.lane);
            assertEquals(GameState.gameLayout, GameState.playerCar.getParent());
            assertEquals(1, GameState.playerCar.getStatus());
            assertEquals("Score: 0", GameState.scoreBoard.getContentDescription().toString());
            assertTrue(shadowOf(GameState.effectsPool).wasResourcePlayed(R.raw.snd_midle));
            assertFalse(GameState.music.isPlaying());
            // Back and then the negative answer return to the menu before the next button is
            // clicked.
            activity.onBackPressed();
            answer(AlertDialog.BUTTON_NEGATIVE);
        }
        // setupLevel released the cars of the levels before
        int cars = 0;
        for (int i = 0; i < GameState.gameLayout.getChildCount(); i++) {
            if (GameState.gameLayout.getChildAt(i) instanceof Car) cars++;
        }
        assertEquals(2, cars);
    }

    /**
     * Keeps the ids of the sounds that a pool holds, loaded and not unloaded; robolectric.properties
     * names it for every test.
     */
    @Implements(SoundPool.class)
    public static class ShadowHeldSoundPool extends ShadowSoundPool {
        /**
         * held grows on load and shrinks on unload; unload returns false for an id it does not
         * hold, such as one already unloaded, and does not call the parent shadow.
         */
        HashSet<Integer> held = new HashSet<>();

        @Implementation
        @Override
        protected int load(Context context, int resId, int priority) {
            int id = super.load(context, resId, priority);
            held.add(id);
            return id;
        }

        @Implementation
        protected boolean unload(int soundId) {
            return held.remove(soundId);
        }
    }

    @Test
    public void passingObstacleScoresAndSpeedsUp() {
        click(R.id.button_play_easy);
        // Clearing playbacks makes the point-sound check count only this pass.
        shadowOf(GameState.soundPool).clearPlayed();
        int startSpeed = GameState.obstacles.get(0).baseSpeed;
        int[] startOffsets = new int[GameState.obstacleTypes.size()];
        for (int type = 0; type < startOffsets.length; type++)
            startOffsets[type] = GameState.obstacleTypes.get(type).travelOffset;
        // Two view heights down is far below the screen, so the next tick counts the obstacle as
        // passed.
        Obstacle obstacle = placeObstacle(0, LayoutSizes.viewHeight * 2);
        idle(10);
        assertEquals(1, GameState.streak);
        assertEquals("Score: 1", GameState.scoreBoard.getContentDescription().toString());
        assertTrue(shadowOf(GameState.soundPool).wasResourcePlayed(R.raw.sfx_point));
        assertEquals(7 - 0.045f, GameState.distance, 1e-5);
        // After a pass the road animator's speed takes the same value as distance.
        assertEquals(GameState.distance, GameState.roadAnimator.speed, 0);
        assertEquals(0, obstacle.lane);
        // The passed obstacle comes back above the screen in its own lane.
        assertTrue(obstacle.positionY < 0);
        // A second pass outgrows the rounding, so every type is faster than at the level's start.
        placeObstacle(0, LayoutSizes.viewHeight * 2);
        idle(10);
        // Finds the type whose height matches the respawned obstacle, to compare with that type's
        // offset at the start.
        int type = 0;
        while (GameState.obstacleTypes.get(type).height != obstacle.height) type++;
        assertTrue(obstacle.baseSpeed - obstacle.travelOffset > startSpeed - startOffsets[type]);

        // At a distance of 2.5 a pass still scores but leaves distance unchanged.
        GameState.distance = 2.5f;
        placeObstacle(0, LayoutSizes.viewHeight * 2);
        idle(10);
        assertEquals(3, GameState.streak);
        assertEquals(2.5f, GameState.distance, 0);
        // Each respawn swaps the obstacle's passing sound for the new one.
        assertEquals(1, ((ShadowHeldSoundPool) Shadow.extract(obstacle.soundPool)).held.size());
    }

    @Test
    public void arrowsSteerOneLaneAndNeverOffTheRoad() {
        // Touching an arrow on the menu does not turn the wheel.
        touch(arrow(true));
        assertNull(GameState.steeringWheel.rotatedBitmap);

        click(R.id.button_play_medium);
        clearRoad();
        assertEquals(1, GameState.playerCar.lane);
        // Medium has 3 lanes and the player starts in lane 1; the second touch comes mid-glide, so
        // only one lane change happens.
        touch(arrow(true));
        touch(arrow(true));
        assertEquals(0, GameState.playerCar.lane);
        assertNotNull(GameState.steeringWheel.rotatedBitmap);
        glide();
        // At lane 0 a left touch is dropped.
        touch(arrow(true));
        assertEquals(0, GameState.playerCar.lane);
        // Three right touches with glides between go from 0 to 1 to 2; the third is dropped at the
        // last lane.
        for (int i = 0; i < 3; i++) {
            touch(arrow(false));
            glide();
        }
        assertEquals(2, GameState.playerCar.lane);
        // Within half a pixel, the car ends centred on lane 2.
        assertEquals(LayoutSizes.laneCenter(2) - GameState.playerCar.width / 2, GameState.playerCar.getX(), 0.5);
    }

    @Test
    public void otherCarMovesAwayFromObstacleAhead() {
        click(R.id.button_play_medium);
        clearRoad();
        Car car = GameState.otherCar;
        // With 3 lanes the other car starts in lane 3 / 2 - 1 = 0.
        assertEquals(0, car.lane);
        // Two doubleUnits above its top puts the obstacle just ahead of it in its own lane; within
        // 20 ms it has moved to lane 1.
        placeObstacle(0, car.getCarTop() - LayoutSizes.doubleUnit * 2);
        idle(20);
        assertEquals(1, car.lane);
    }

    /** Plays the level until the player's car meets an obstacle with the given streak. */
    Obstacle crash(int level, int streak) {
        click(level);
        clearRoad();
        shadowOf(GameState.effectsPool).clearPlayed();
        GameState.streak = streak;
        // An obstacle centred on the player's car in its lane makes the next tick a collision.
        Obstacle obstacle = placeObstacle(GameState.playerCar.lane, GameState.playerCar.positionY);
        idle(20);
        return obstacle;
    }

    @Test
    public void crashStopsGameKeepsBestAndShowsScore() {
        // A stored best of 12 is lower than the streak of 15, so the crash replaces it.
        IntPrefs.saveInt(activity, "score_play_easy", 12);
        Obstacle obstacle = crash(R.id.button_play_easy, 15);
        assertEquals(0, activity.gameState);
        assertEquals(0, GameState.playerCar.getStatus());
        assertTrue(shadowOf(GameState.effectsPool).wasResourcePlayed(R.raw.snd_crash));
        // The obstacle's update task, the game tick and the road animation all stop on a crash.
        assertFalse(obstacle.handler.hasCallbacks(obstacle.updateTask));
        assertFalse(activity.handler.hasCallbacks(activity.gameTick));
        assertFalse(GameState.roadAnimator.animator.isStarted());
        assertEquals(15, IntPrefs.loadInt(activity, "score_play_easy"));
        ScoreDialog dialog = (ScoreDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(15, dialog.bestScore);
        assertEquals("15", dialog.scoreView.getContentDescription());
        dialog.findViewById(R.id.btn_close).performClick();
        assertFalse(dialog.isShowing());
        // Music stays off when the dialog closes and plays again once 3000 ms have passed.
        assertFalse(GameState.music.isPlaying());
        idle(3000);
        assertTrue(GameState.music.isPlaying());
        // Coming back after a crash neither offers to continue it nor stops the music.
        comeBack();
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        assertEquals(0, activity.gameState);
        assertTrue(GameState.music.isPlaying());
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());

        // A later crash with 8 keeps the stored best of 15.
        crash(R.id.button_play_easy, 8);
        assertEquals(15, IntPrefs.loadInt(activity, "score_play_easy"));
        assertEquals(15, ((ScoreDialog) ShadowDialog.getLatestDialog()).bestScore);
    }

    @Test
    public void medalFollowsScore() {
        int[] scores = {19, 20, 40, 60, 100};
        int[] medals = {R.string.medal_no, R.string.medal_bronze, R.string.medal_silver, R.string.medal_gold, R.string.medal_platinum};
        for (int i = 0; i < scores.length; i++) {
            // By the pairs above: 19 gets no medal, 20 bronze, 40 silver, 60 gold and 100
            // platinum.
            ScoreDialog dialog = new ScoreDialog(activity, -1, -1, scores[i], 100);
            dialog.show();
            assertEquals(activity.getString(medals[i]), dialog.medalView.getContentDescription());
            dialog.dismiss();
        }
    }

    @Test
    public void pauseKeepsObstaclesAndResumeAsks() throws Exception {
        click(R.id.button_play_hard);
        clearRoad();
        GameState.streak = 5;
        idle(10);
        float[] before = new float[GameState.obstacles.size()];
        for (int i = 0; i < before.length; i++) before[i] = GameState.obstacles.get(i).positionY;
        // Pausing and stopping mid-level sets gameState 2.
        controller.pause().stop();
        assertEquals(2, activity.gameState);
        // Real time passes while stopped, yet the obstacles must be within 40 pixels of their old
        // places once play resumes.
        Thread.sleep(2000);
        controller.start().resume();
        idle(0);
        // Leaving again asks again; continue on both questions resumes the game once.
        AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(GameState.effectsPool).clearPlayed();
        comeBack();
        AlertDialog dialog = answer(AlertDialog.BUTTON_POSITIVE);
        first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, shadowOf(GameState.effectsPool).getResourcePlaybacks(R.raw.snd_midle).size());
        assertEquals(activity.getString(R.string.question_on_resume), shadowOf(dialog).getMessage().toString());
        idle(10);
        assertEquals(1, activity.gameState);
        assertEquals(5, GameState.streak);
        for (int i = 0; i < before.length; i++) {
            assertEquals(before[i], GameState.obstacles.get(i).positionY, 40);
        }

        // Pause and resume without stop also asks, and the negative answer ends the level on the
        // menu with music on.
        controller.pause().resume();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.VISIBLE, activity.menuLayout.getVisibility());
        assertEquals(0, activity.gameState);
        assertTrue(GameState.music.isPlaying());

        click(R.id.button_play_hard);
        // Back during play pauses with its own question: positive resumes, negative goes to the
        // menu, and back on the menu finishes the activity.
        activity.onBackPressed();
        assertEquals(2, activity.gameState);
        dialog = answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.question_on_back), shadowOf(dialog).getMessage().toString());
        assertEquals(1, activity.gameState);
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void soundTestPlaysLeftThenRight() {
        // The left test sound plays at full left volume and silent right; the right one follows
        // only after 3000 ms, mirrored.
        click(R.id.button_test);
        List<ShadowSoundPool.Playback> left = shadowOf(activity.soundPool).getResourcePlaybacks(R.raw.snd_test_left);
        assertEquals(1, left.size());
        assertEquals(1f, left.get(0).leftVolume, 0);
        assertEquals(0f, left.get(0).rightVolume, 0);
        assertEquals("Left", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.snd_test_right));
        idle(3000);
        List<ShadowSoundPool.Playback> right = shadowOf(activity.soundPool).getResourcePlaybacks(R.raw.snd_test_right);
        assertEquals(0f, right.get(0).leftVolume, 0);
        assertEquals(1f, right.get(0).rightVolume, 0);
        assertEquals("Right", ShadowToast.getTextOfLatestToast());
    }

    void comeBack() {
        // A full pause, stop, start and resume cycle, as when leaving the app and coming back,
        // then runs what it posted.
        controller.pause().stop().start().resume();
        idle(0);
    }

    @Test
    public void signInWelcomesAndSignOutSaysGoodbye() {
        // Signing out first makes the test start signed out whatever an earlier test left.
        activity.signInClient.signOut();
        click(R.id.button_sign_in);
        // The sign-in button starts the sign-in activity for a result, which the return below
        // delivers.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        comeBack();
        // The welcome and goodbye toasts are expected to name the JVM's user.name.
        String name = System.getProperty("user.name");
        assertEquals("Welcome " + name, ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.findViewById(R.id.button_sign_in).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sign_out).getVisibility());

        click(R.id.button_sign_out);
        assertEquals("Goodbye " + name, ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sign_in).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_sign_out).getVisibility());
        // After signing out, coming back still shows the sign-in button.
        comeBack();
        assertFalse(activity.isSignedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_sign_in).getVisibility());
    }

    @Test
    public void rankingsNeedSignInAndOpenTheChosenLeaderboard() {
        activity.signInClient.signOut();
        // Rankings while signed out only show a toast.
        click(R.id.button_ranking);
        assertEquals(activity.getString(R.string.msg_signin_required), ShadowToast.getTextOfLatestToast());

        click(R.id.button_sign_in);
        comeBack();
        click(R.id.button_ranking);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Signed in, rankings offer four leaderboards in level order; item 2 opens the hard one.
        assertEquals(4, shadowOf(dialog).getItems().length);
        shadowOf(dialog).clickOnItem(2);
        idle(0);
        Intent shown = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(activity.getString(R.string.leaderboard_hard), shown.getStringExtra("leaderboardId"));

        // A crash with streak 7 on easy is expected as that leaderboard's best score.
        crash(R.id.button_play_easy, 7);
        assertEquals(7, activity.leaderboardsClient.getLeaderboardIntent(activity.getString(R.string.leaderboard_easy))
                .getResult().getLongExtra("bestScore", 0));
        // Signs out again so no later test starts signed in.
        activity.signInClient.signOut();
    }
}
