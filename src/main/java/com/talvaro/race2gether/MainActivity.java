/*
 * Runs a lane-dodging driving game with a menu screen and a game screen. onCreate loads sounds,
 * sensors, steering controls, the score view and looping music, then shows the menu. A level
 * button sets GameState.difficulty and calls setupLevel, which rebuilds the road, cars and
 * obstacles and ends in startNewGame. startNewGame posts gameTick, which repeats every tickDelay
 * ms until the player's collision rect meets an obstacle; then resetGame stops everything, and the
 * best score is saved and submitted. gameState and screenState are shared by lifecycle callbacks,
 * the back key and the steering handlers, while game objects live in static GameState fields;
 * pauseGame, resumeGame and the two confirmation dialogs move between states.
 */
package com.talvaro.race2gether;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;

import race.game.GameState;
import race.game.GameUtils;
import race.game.IntPrefs;
import race.game.LayoutSizes;
import race.game.RoadAnimator;
import race.game.ScoreDialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;

/**
 * The activity is the click listener for every id in buttonIds, and onClick dispatches on the
 * clicked view's id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    // Menu layout
    public LinearLayout menuLayout;

    // Game states
    public int gameState = 0;
    /**
     * Set to true whenever a round starts, resumes or pauses; the next accessibility event a
     * steering cell receives only clears it, so that event does not steer.
     */
    public boolean skipNextEvent = true;

    // Sound interface
    public SoundPool soundPool = GameUtils.createSoundPool(1);
    /**
     * Ids of the two test samples loaded into this activity's own pool; button_test plays them
     * panned fully left, then fully right.
     */
    public int soundLeftId, soundRightId;

    /**
     * 0 while the menu shows and 1 while the game layout shows, set only by showMenu and showGame;
     * gameState above is 0 when stopped or crashed, 1 while running and 2 while paused.
     */
    public int screenState = 0;

    /**
     * Each id here gets this activity as its click listener in onCreate, so each must exist in
     * activity_main, and onClick has a case for every one.
     */
    public static final int[] buttonIds = {
            R.id.button_play_easy,
            R.id.button_play_medium,
            R.id.button_play_hard,
            R.id.button_play_pro,
            R.id.button_sign_in,
            R.id.button_sign_out,
            R.id.button_ranking,
            R.id.button_test
    };

    /**
     * Filled only by setupAccessibleSteering, with one entry per accessible steering cell on
     * either side.
     */
    public ArrayList<Cell> cells = new ArrayList<Cell>();
    /**
     * Milliseconds between gameTick runs, so a collision is noticed at most this long after it
     * happens.
     */
    public int tickDelay = 10;
    /**
     * Carries the gameTick chain; pauseGame and resetGame end the chain by removing gameTick from
     * this handler.
     */
    public Handler handler = new Handler();
    /**
     * One collision and AI step. Each run reposts itself unless a collision ends the round, so
     * there is one live chain: startNewGame and resumeGame post it, and pauseGame and resetGame
     * remove it.
     */
    public Runnable gameTick = new Runnable() {
        @Override
        public void run() {
            // On a hit, resetGame runs first, so gameState is already 0 when the dialog shows and
            // when the delayed music check runs.
            if (isPathBlocked()) {
                long end = System.currentTimeMillis();
                resetGame();
                // Play crash sound
                GameState.effectsPool.play(GameState.crashSoundId, 1, 1, 0, 0, 1);

                String highScoreKey = "";
                // GameState.difficulty, set in onClick, is 1 to 4; it picks both
                // the prefs key for the best score and the leaderboard. The client call runs only
                // when signed in and loadPlayerInfo has created the client.
                switch (GameState.difficulty) {
                    case 1:
                        highScoreKey = "score_play_easy";
                        if (isSignedIn() && leaderboardsClient != null) {
                            leaderboardsClient.submitScore(getString(R.string.leaderboard_easy), GameState.streak);
                        }
                        break;
                    case 2:
                        highScoreKey = "score_play_medium";
                        if (isSignedIn() && leaderboardsClient != null) {
                            leaderboardsClient.submitScore(getString(R.string.leaderboard_medium), GameState.streak);
                        }
                        break;
                    case 3:
                        highScoreKey = "score_play_hard";
                        if (isSignedIn() && leaderboardsClient != null) {
                            leaderboardsClient.submitScore(getString(R.string.leaderboard_hard), GameState.streak);
                        }
                        break;
                    case 4:
                        highScoreKey = "score_play_pro";
                        if (isSignedIn() && leaderboardsClient != null) {
                            leaderboardsClient.submitScore(getString(R.string.leaderboard_pro), GameState.streak);
                        }
                        break;
                }

                // Keeps the higher of the stored and current streak: stored 12 with streak 15
                // saves and shows 15, while stored 20 with streak 15 leaves 20.
                int bestScore = IntPrefs.loadInt(MainActivity.this, highScoreKey);
                if (bestScore < GameState.streak) {
                    // Save new high score
                    bestScore = GameState.streak;
                    IntPrefs.saveInt(MainActivity.this, highScoreKey, bestScore);
                }
                // Shows this run's streak beside the best score, which by now already includes
                // this run.
                ScoreDialog highScoreDialog = new ScoreDialog(MainActivity.this, -1, -1, GameState.streak, bestScore);
                highScoreDialog.show();

                // Music restarts 3000 ms after the crash, unless a new game has started by then,
                // from GameState.musicPosition, the position saved when startNewGame or resumeGame
                // paused it.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the runnable fires, not at crash time; a round that was
                        // started and then paused also leaves gameState non-zero.
                        if (gameState != 0)
                            return;
                        // Any exception from seekTo or start is caught and ignored, so a failed
                        // restart leaves the menu silent instead of ending the activity.
                        try {
                            GameState.music.seekTo(GameState.musicPosition);
                            GameState.music.start();
                        } catch (Exception e) {

                        }
                    }
                }, 3000);

            } else {
                // The other car is steered only while its status is 1, the same value tiltTick
                // requires of the player's car.
                if (GameState.otherCar.getStatus() == 1) {
                    // Steer the other car toward the side with more room
                    if (Obstacle.getGapToCar(GameState.otherCar, GameState.otherCar.lane) < LayoutSizes.doubleUnit * 4) {
                        // A larger gap at lane - 1 picks changeLane(1), the value the left arrow
                        // uses; otherwise, equal gaps included, changeLane(2), the right arrow's
                        // value. Gaps of 300 and 200 pick 1; gaps of 200 and 200 pick 2.
                        if (Obstacle.getGapToCar(GameState.otherCar, GameState.otherCar.lane - 1)
                                > Obstacle.getGapToCar(GameState.otherCar, GameState.otherCar.lane + 1)) {
                            GameState.otherCar.changeLane(1);
                        } else {
                            GameState.otherCar.changeLane(2);
                        }
                    }
                }

                // Reposting only on the no-crash path is what ends the loop after a crash.
                handler.postDelayed(gameTick, tickDelay);
            }
        }
    };



    // region Steering variables
    // accelerometer and magnetometer based rotation matrix
    public final float[] rotationMatrix = new float[9];
    /**
     * Filled by SensorManager.getOrientation; index 1 is pitch in radians, which tiltTick compares
     * against plus and minus 0.2.
     */
    public final float[] orientationAngles = new float[3];
    /**
     * Latest three-axis values, copied in by sensorListener; both stay at their initial zeros
     * until their sensor sends an event.
     */
    public final float[] accelerometerReading = new float[3];
    public final float[] magnetometerReading = new float[3];
    // Steering variables
    public int tiltDelay = 10;
    /**
     * Carries the tiltTick chain, which runs every tiltDelay ms from the first setupLevel on, on
     * the menu and in the game alike.
     */
    public Handler tiltHandler = new Handler();
    /**
     * Polls the stored readings instead of reacting to each sensor event. It reposts itself on
     * both branches, so the chain never ends by itself; the player's car is steered only while its
     * status is 1.
     */
    public Runnable tiltTick = new Runnable() {
        @Override
        public void run() {
            if (GameState.playerCar.getStatus() == 1) {
                // Update rotation matrix, which is needed to update orientation angles.
                SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading);
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                // Pitch above 0.2 rad (about 11.5 degrees) calls changeLane(1), below -0.2 calls
                // changeLane(2), and anything in between changes nothing; a held tilt calls
                // changeLane on every 10 ms tick.
                if (orientationAngles[1] > 0.2f) {
                    GameState.playerCar.changeLane(1);
                } else if (orientationAngles[1] < -0.2f) {
                    GameState.playerCar.changeLane(2);
                }

                tiltHandler.postDelayed(tiltTick, tiltDelay);
            } else {
                tiltHandler.postDelayed(tiltTick, tiltDelay);
            }
        }
    };

    /**
     * Copies each accelerometer and magnetometer event into the reading that tiltTick uses.
     */
    public SensorEventListener sensorListener = new SensorEventListener() {
        // Only the two sensor types registered in onCreate reach this listener, so any event that
        // is not from the accelerometer is stored as the magnetometer reading; three values are
        // copied each time.
        @Override
        public void onSensorChanged(SensorEvent event) {
            System.arraycopy(event.values, 0, event.sensor.getType() == Sensor.TYPE_ACCELEROMETER
                    ? accelerometerReading : magnetometerReading, 0, 3);
        }

        // Accuracy changes are ignored.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    /**
     * Request code sent with the sign-in intent in startSignIn.
     */
    private final static int RC_SIGN_IN = 9001;
    public GoogleSignInClient signInClient;
    /**
     * Null until loadPlayerInfo runs after a successful sign-in; each use in this class checks for
     * null first.
     */
    public LeaderboardsClient leaderboardsClient;
    public PlayersClient playersClient;
    /**
     * Set from the Games player when it loads, used in the welcome and goodbye toasts, and emptied
     * on a successful sign-out.
     */
    public String playerName = "Unknown";

    /**
     * Sets leaderboardsClient to null, the same value it already holds by default.
     */
    public MainActivity() {
        leaderboardsClient = null;
    }

    /**
     * The order of steps matters: the layout and LayoutSizes.initSizes come before anything that
     * sizes views, GameState.gameLayout must be set before the arrows are added to it, and
     * menuLayout must be set before showMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Wires every button to onClick; if the layout lacked a view for any id, findViewById
        // would return null and this call would throw.
        for (int id : buttonIds) {
            findViewById(id).setOnClickListener(this);
        }

        // region Fullscreen setting
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().hide();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The screen size in pixels feeds LayoutSizes, whose values (longSide, spacing, smallGap,
        // viewHeight and the rest) the steering setup below reads.
        LayoutSizes.initSizes(this, metrics.widthPixels, metrics.heightPixels);
        GameState.gameLayout = findViewById(R.id.playLayout);
        menuLayout = findViewById(R.id.screen_menu);
        // endregion

        // Init sound interface
        GameState.engineSoundId = GameState.effectsPool.load(this, R.raw.snd_midle, 1);
        // SoundPool loads asynchronously; the ids are kept now and played later, the engine in
        // startNewGame and the crash in gameTick. The point sound goes to GameState.soundPool and
        // the test sounds to this activity's pool.
        GameState.crashSoundId = GameState.effectsPool.load(this, R.raw.snd_crash, 1);
        GameState.pointSoundId = GameState.soundPool.load(this, R.raw.sfx_point, 1);
        soundLeftId = soundPool.load(this, R.raw.snd_test_left, 1);
        soundRightId = soundPool.load(this, R.raw.snd_test_right, 1);

        // Tilt steering readings
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // One listener serves both sensors; a device lacking either sensor skips it, and that
        // sensor's reading keeps its initial zeros.
        for (int type : new int[]{Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }

        // add steering wheel
        GameState.steeringWheel = new SteeringWheel(this);

        // For accessibility
        if (GameUtils.isTouchExplorationActive(this)) {
            // With touch exploration on, the wheel calls rotateWheel(0) on each accessibility
            // event it dispatches and returns true; otherwise a touch listener does the same on
            // every touch.
            ViewCompat.setAccessibilityDelegate(GameState.steeringWheel, new AccessibilityDelegateCompat() {
                @Override
                public boolean dispatchPopulateAccessibilityEvent(View v, AccessibilityEvent event) {
                    GameState.steeringWheel.rotateWheel(0);
                    return true;
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    return super.performAccessibilityAction(host, action, args);
                }
            });
        } else {
            // For normal
            GameState.steeringWheel.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    GameState.steeringWheel.rotateWheel(0);
                    return true;
                }
            });
        }

        // Touch exploration picks between accessible per-cell steering and the two touch arrows;
        // both add their views to GameState.gameLayout.
        if (GameUtils.isTouchExplorationActive(this)) {
            setupAccessibleSteering();
        } else {
            setupTouchSteering();
        }

        // Init game resources
        GameState.roadAnimator = new RoadAnimator(this, 7, 7);
        // The road is built with the same arguments setupLevel passes for the pro level, so the
        // game layout has content before any level is picked; the wheel is raised afterwards so it
        // stays above the road.
        GameState.steeringWheel.bringToFront();

        // Score
        GameState.scoreBoard = new Score(this);
        // Hidden until startNewGame shows it.
        GameState.scoreBoard.setNum(GameState.streak);
        GameState.scoreBoard.setVisibility(View.INVISIBLE);

        // Play the background music on loop
        GameState.music = new MediaPlayer();
        // The raw resource is addressed through an android.resource URI built from the package
        // name and the resource id.
        Uri path = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.anthem_music_loop);
        // If loading or starting fails, the stack trace is printed and setup goes on without
        // music.
        try {
            GameState.music.setDataSource(getApplicationContext(), path);
            GameState.music.setLooping(true);
            GameState.music.prepare();
            GameState.music.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sign in
        signInClient = GoogleSignIn.getClient(this, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

        // Starts on the menu; silent sign-in is tried in onResume, which always follows onCreate.
        showMenu();
        showAboutText();
    }

    /**
     * Runs on every onResume on the menu or after a crash. The listener is bound to the activity,
     * so it is dropped if the activity stops before the task completes. Only the success path loads
     * the player; any other outcome resets the buttons.
     */
    public final void trySilentSignIn() {
        signInClient.silentSignIn().addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                if (task.isSuccessful()) {
                    // The signed in account is stored in the task's result.
                    GoogleSignInAccount signedInAccount = task.getResult();
                    loadPlayerInfo(signedInAccount);
                } else {
                    // Player will need to sign-in explicitly using via UI
                    updateSignInButtons();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each level sets the difficulty in GameState.difficulty before setupLevel, which ends in
        // startNewGame; the crash path reads that value to pick the score key.
        switch (view.getId()) {
            // showGame runs before setupLevel so the game layout is visible while its views are
            // rebuilt. The arguments are the level (7 for every button), the lane count and the
            // obstacle count; easy gives 2 lanes and 2 obstacles.
            case R.id.button_play_easy:
                showGame();
                GameState.difficulty = 1;
                setupLevel(7, 2, 2);

                break;
            case R.id.button_play_medium:
                showGame();
                GameState.difficulty = 2;
                setupLevel(7, 3, 3);

                break;
            case R.id.button_play_hard:
                showGame();
                GameState.difficulty = 3;
                setupLevel(7, 5, 5);

                break;
            // Pro uses 7 lanes and 7 obstacles, the same values the road in onCreate was built
            // with.
            case R.id.button_play_pro:
                showGame();
                GameState.difficulty = 4;
                setupLevel(7, 7, 7);
                break;
            // The interactive sign-in activity starts only if no account is signed in yet.
            case R.id.button_sign_in:
                if (!isSignedIn()) {
                    startSignIn();
                }
                break;
            case R.id.button_sign_out:
                if (isSignedIn()) {
                    signOut();
                }
                break;
            // Shows a picker of four boards. Item index 0 to 3 maps to easy, medium, hard and pro
            // in that order, so R.array.leaderboards must list them in that order.
            case R.id.button_ranking:
                if (isSignedIn()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.leaderboards);
                    builder.setItems(getResources().getStringArray(R.array.leaderboards), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String leaderboardId = "";
                            switch (which) {
                                case 0:
                                    leaderboardId = getString(R.string.leaderboard_easy);
                                    break;
                                case 1:
                                    leaderboardId = getString(R.string.leaderboard_medium);
                                    break;
                                case 2:
                                    leaderboardId = getString(R.string.leaderboard_hard);
                                    break;
                                case 3:
                                    leaderboardId = getString(R.string.leaderboard_pro);
                                    break;
                            }
                            // The leaderboard intent is fetched asynchronously and launched with
                            // request code 9014 only on success; a failed fetch does nothing.
                            if (leaderboardsClient != null) {
                                leaderboardsClient.getLeaderboardIntent(leaderboardId).addOnSuccessListener(new OnSuccessListener<Intent>() {
                                    @Override
                                    public void onSuccess(Intent intent) {
                                        startActivityForResult(intent, 9014);
                                    }
                                });
                            }
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else
                    Toast.makeText(this, getString(R.string.msg_signin_required), Toast.LENGTH_LONG).show();
                break;
            // Plays the left sample at volumes 1 and 0, then 3000 ms later the right sample at 0
            // and 1, each with a toast naming the side.
            case R.id.button_test:
                // Play the left test sound
                soundPool.play(soundLeftId, 1, 0, 0, 0, 1);
                Toast.makeText(this, getString(R.string.left), Toast.LENGTH_LONG).show();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Play the right test sound
                        Toast.makeText(MainActivity.this, getString(R.string.right), Toast.LENGTH_LONG).show();
                        soundPool.play(soundRightId, 0, 1, 0, 0, 1);
                    }
                }, 3000);
                break;
        }
    }

    /**
     * Releases the music player and this activity's pool; GameState.effectsPool and
     * GameState.soundPool are not released here.
     */
    @Override
    public void onDestroy() {
        GameState.music.release();
        soundPool.release();
        super.onDestroy();
    }

    /**
     * A running game is paused first, then the music position is saved so onResume can seek back
     * to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (gameState == 1)
            pauseGame();

        // Saved on every pause, so onResume and the back-to-menu buttons restart the music where
        // it stopped.
        GameState.musicPosition = GameState.music.getCurrentPosition();
        GameState.music.pause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On the menu, or after a crash, music resumes and silent sign-in is retried. During a
        // game, the player is asked whether to continue.
        if (screenState == 0 || gameState == 0) {
            GameState.music.seekTo(GameState.musicPosition);
            GameState.music.start();
            // Runs on every resume that reaches this branch, including a return to the menu from
            // another activity.
            trySilentSignIn();

        } else
            // Prompt user for resume game
            confirmResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called from onResume while a game is running or paused. pauseGame first, so the game stays
     * stopped behind the dialog; if the game was not running, that call does nothing.
     */
    public final void confirmResume() {
        pauseGame();
        // The dialog cannot be cancelled, and both buttons start with null listeners, so it closes
        // only through the handlers set in onShow.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.question_on_resume)
                .setPositiveButton(R.string.continue_play, null)
                .setNegativeButton(R.string.back_to_menu, null).create();

        // The dialog's buttons exist only once it is shown, so their listeners are attached here;
        // they replace the default dismiss-on-click, which is why each handler dismisses the
        // dialog itself.
        dialog.setOnShowListener(new DialogInterface.OnShowListener () {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button dButtonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button dButtonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                dButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // resume the game
                        resumeGame();
                    }
                });

                // Back to menu: resetGame sets gameState to 0 and stops everything, then the menu
                // shows and the music resumes from the saved position.
                dButtonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        //go back to menu
                        resetGame();
                        showMenu();
                        GameState.music.seekTo(GameState.musicPosition);
                        GameState.music.start();
                    }
                });
            }
        });

        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // On the menu the default back action finishes the activity; on the game screen after a
        // crash back returns to the menu; during a game it pauses and asks first.
        if (screenState == 0)
            super.onBackPressed();
        else {
            if (gameState == 0) {
                // back to menu
                showMenu();
            } else {
                // Prompt user for resume game
                confirmBackToMenu();
            }
        }
    }

    // region game methods

    public final boolean isPathBlocked() {
        // Takes the player's rect from getCollisionRect(0.2f) and returns true on the first
        // obstacle whose rect intersects it, or false when there are no obstacles. Rect.intersects
        // needs real overlap: a player right edge of 100 and an obstacle left edge of 100 do not
        // count.
        Rect playerRect = GameState.playerCar.getCollisionRect(0.2f);
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            if (Rect.intersects(playerRect, GameState.obstacles.get(i).getRect())) {
                return true;
            }
        }

        return false;
    }

    public final boolean isSignedIn() {
        // Any cached last account counts as signed in; this does not check that the Games clients
        // have been created.
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }

    /**
     * Shows the sign-in button and hides sign-out; called after sign-out and after a failed silent
     * sign-in.
     */
    public final void updateSignInButtons() {
        findViewById(R.id.button_sign_in).setVisibility(View.VISIBLE);
        findViewById(R.id.button_sign_out).setVisibility(View.GONE);
    }

    public void signOut() {
        // The buttons are reset whatever the outcome; the name is cleared only when the task
        // succeeded.
        signInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            Toast.makeText(MainActivity.this, getString(R.string.bye) + " " + playerName, Toast.LENGTH_LONG).show();
                            playerName = "";
                        }
                        updateSignInButtons();
                    }
                });
    }

    /**
     * Acts only from gameState 1, so a second call, such as confirmResume right after onPause,
     * pauses only once.
     */
    public final void pauseGame() {
        if (gameState != 1)
            return;

        gameState = 2;
        // Set so that the first accessibility event after pausing does not steer.
        skipNextEvent = true;

        // Mark state on objects
        GameState.roadAnimator.stopAnimation();
        GameState.playerCar.stop();
        GameState.otherCar.stop();
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            GameState.obstacles.get(i).pause();
        }

        // Removing the pending gameTick ends its chain, because the chain continues only by
        // reposting itself.
        handler.removeCallbacks(gameTick);
        // Stop the looping sound
        GameState.effectsPool.stop(GameState.engineStreamId);
    }

    /**
     * Music pauses for the round and its position is saved; the streak restarts at 0 and the score
     * is shown. Called at the end of setupLevel, once the cars and obstacles exist.
     */
    public final void startNewGame() {
        GameState.musicPosition = GameState.music.getCurrentPosition();
        GameState.music.pause();

        gameState = 1;
        skipNextEvent = true;
        GameState.streak = 0;
        GameState.scoreBoard.setNum(GameState.streak);
        GameState.scoreBoard.setVisibility(View.VISIBLE);

        // Mark state on objects
        GameState.roadAnimator.startAnimation();
        GameState.playerCar.start();
        GameState.otherCar.start();
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            GameState.obstacles.get(i).resume();
        }

        // post runs the first tick on the next pass of the main loop; later ticks follow every
        // tickDelay ms.
        handler.post(gameTick);
        // Play the looping sound
        GameState.engineStreamId = GameState.effectsPool.play(GameState.engineSoundId, 1, 1, 0, -1, 0.5f);
    }

    public final void showMenu() {
        menuLayout.setVisibility(View.VISIBLE);
        GameState.gameLayout.setVisibility(View.GONE);

        // With screenState 0, back finishes the activity and onResume restarts the music.
        screenState = 0;
    }

    public final void showGame() {
        menuLayout.setVisibility(View.GONE);
        GameState.gameLayout.setVisibility(View.VISIBLE);

        screenState = 1;
    }

    /**
     * Same as startNewGame except that the streak is kept. Only a paused game resumes, so a second
     * call, from a second question answered, does nothing.
     */
    public final void resumeGame() {
        if (gameState != 2)
            return;

        // Saves and pauses the music as startNewGame does; the streak from before the pause is
        // shown again.
        GameState.musicPosition = GameState.music.getCurrentPosition();
        GameState.music.pause();

        gameState = 1;
        skipNextEvent = true;
        GameState.scoreBoard.setNum(GameState.streak);
        GameState.scoreBoard.setVisibility(View.VISIBLE);

        // Mark state on objects
        GameState.roadAnimator.startAnimation();
        GameState.playerCar.start();
        GameState.otherCar.start();
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            GameState.obstacles.get(i).resume();
        }

        handler.post(gameTick);
        // Play the looping sound
        GameState.engineStreamId = GameState.effectsPool.play(GameState.engineSoundId, 1, 1, 0, -1, 0.5f);
    }

    /**
     * R.string.game_collection holds HTML, and LinkMovementMethod makes its links open when
     * tapped.
     */
    public final void showAboutText() {
        TextView txt = findViewById(R.id.about_text);

        // From API 24 on, fromHtml takes a flags argument; below that the one-argument form is
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            txt.setText(Html.fromHtml(getString(R.string.game_collection),
                    Html.FROM_HTML_MODE_LEGACY));

        } else {
            // below 24
            txt.setText(Html.fromHtml(getString(R.string.game_collection)));
        }

        txt.setMovementMethod(LinkMovementMethod.getInstance());
        txt.setClickable(true);
    }

    /**
     * Adds two arrow images, each one third of the long side minus spacing wide, centred at three
     * quarters of the view height. The left arrow steers with changeLane(1) and the right with
     * changeLane(2), and the wheel angle depends on where in the arrow the finger is.
     */
    public final void setupTouchSteering() {
        int w = LayoutSizes.longSide / 3 - LayoutSizes.spacing;
        int h = LayoutSizes.arrowHeight;
        ImageView leftArrow = new ImageView(this);
        ImageView rightArrow = new ImageView(this);
        Bitmap leftBitmap = GameUtils.loadScaledBitmap(this, R.raw.img_left, w, h);
        Bitmap rightBitmap = GameUtils.loadScaledBitmap(this, R.raw.img_right, w, h);

        GameState.gameLayout.addView(leftArrow);
        GameState.gameLayout.addView(rightArrow);

        // The cast assumes gameLayout is a RelativeLayout, and getLayoutParams returns the params
        // that addView gave the view, so addView must come before it.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftArrow.getLayoutParams();
        params.width = w;
        params.height = h;
        leftArrow.setLayoutParams(params);
        // The left arrow ends spacing short of the first third: with longSide 1200 and spacing 20,
        // w is 380 and x is 400 - 380 - 20 = 0.
        leftArrow.setX(LayoutSizes.longSide / 3 - w - LayoutSizes.spacing);
        // The top is half the arrow height above three quarters of viewHeight, which centres the
        // arrow on that line.
        leftArrow.setY(LayoutSizes.viewHeight * 3 / 4 - h / 2);
        leftArrow.setImageBitmap(leftBitmap);
        leftArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gameState == 0) {
                    return true;
                }

                // The step comes from the touch x inside the arrow, not the screen: with smallGap
                // 80 and x 400, round(5.0) gives 5, so wheelStep is -(7 - 5) = -2 and the wheel
                // gets -24. This runs for every MotionEvent, including move and up, and only
                // gameState 0 is ignored.
                int wheelStep = -(7 - Math.round(event.getX() / LayoutSizes.smallGap));
                GameState.playerCar.changeLane(1);

                GameState.steeringWheel.rotateWheel(wheelStep * 12);

                return true;
            }
        });

        params = (RelativeLayout.LayoutParams) rightArrow.getLayoutParams();
        params.width = w;
        params.height = h;
        rightArrow.setLayoutParams(params);
        // The right arrow starts spacing past two thirds: 400 * 2 + 20 = 820, so with w 380 it
        // ends at 1200.
        rightArrow.setX(LayoutSizes.longSide / 3 * 2 + LayoutSizes.spacing);
        rightArrow.setY(LayoutSizes.viewHeight * 3 / 4 - h / 2);
        rightArrow.setImageBitmap(rightBitmap);
        rightArrow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (gameState == 0) {
                    return true;
                }

                // Same mapping for the right arrow, but positive: with smallGap 80 and x 400,
                // wheelStep is 5 + 1 = 6 and the wheel gets 72.
                int wheelStep = Math.round(event.getX() / LayoutSizes.smallGap) + 1;
                GameState.playerCar.changeLane(2);
                GameState.steeringWheel.rotateWheel(wheelStep * 12);
                return true;
            }
        });
    }

    /**
     * Places the same two arrow images, not clickable, and lays a row of Cell views over each.
     * Each cell steers when an accessibility event is dispatched for it, and touches on the cells
     * do nothing.
     */
    public final void setupAccessibleSteering() {
        int w = LayoutSizes.longSide / 3 - LayoutSizes.spacing;
        int h = LayoutSizes.arrowHeight;
        ImageView leftArrow = new ImageView(this);
        ImageView rightArrow = new ImageView(this);
        Bitmap leftBitmap = GameUtils.loadScaledBitmap(this, R.raw.img_left, w, h);
        Bitmap rightBitmap = GameUtils.loadScaledBitmap(this, R.raw.img_right, w, h);

        GameState.gameLayout.addView(leftArrow);
        GameState.gameLayout.addView(rightArrow);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) leftArrow.getLayoutParams();
        params.width = w;
        params.height = h;
        leftArrow.setLayoutParams(params);
        leftArrow.setX(LayoutSizes.longSide / 3 - w - LayoutSizes.spacing);
        leftArrow.setY(LayoutSizes.viewHeight * 3 / 4 - h / 2);
        leftArrow.setImageBitmap(leftBitmap);
        leftArrow.setClickable(false);

        params = (RelativeLayout.LayoutParams) rightArrow.getLayoutParams();
        params.width = w;
        params.height = h;
        rightArrow.setLayoutParams(params);
        rightArrow.setX(LayoutSizes.longSide / 3 * 2 + LayoutSizes.spacing);
        rightArrow.setY(LayoutSizes.viewHeight * 3 / 4 - h / 2);
        rightArrow.setImageBitmap(rightBitmap);
        leftArrow.setClickable(false);

        int i;
        int startY = LayoutSizes.viewHeight * 3 / 4;
        // Left cells
        for (i = 0; i < (LayoutSizes.longSide / 3 - LayoutSizes.spacing) / LayoutSizes.smallGap; i++) {
            int startX = LayoutSizes.longSide / 3 - LayoutSizes.spacing;
            // Left cells get positions -1, -2 and so on, stepping left from x = w, each half a gap
            // in: i 0 sits at 380 - 40 = 340, i 1 at 260, i 3 at 100.
            Cell cell = new Cell(this, GameState.gameLayout, -(i + 1),
                    startX -
                            i * LayoutSizes.smallGap -
                            LayoutSizes.smallGap / 2, startY);
            cell.setClickable(false);
            cell.setContentDescription(getString(R.string.left));
            ViewCompat.setAccessibilityDelegate(cell, new AccessibilityDelegateCompat() {
                @Override
                public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    if (skipNextEvent) {
                        // Swallow the first event after the game state changes
                        skipNextEvent = false;
                        return true;
                    }

                    if (gameState == 0) {
                        return true;
                    }

                    int position = ((Cell) host).position;
                    // The wheel turns 12 per position step, so cell -3 turns it by -36; every left
                    // cell makes the same lane change.
                    GameState.steeringWheel.rotateWheel(position * 12);
                    GameState.playerCar.changeLane(1);
                    return true;
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    return super.performAccessibilityAction(host, action, args);
                }
            });
            // Touches on a cell are consumed and do nothing, so only accessibility events steer.
            cell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            // Raised above the arrow image so the cell, not the arrow, receives accessibility
            // focus.
            cell.bringToFront();
            cells.add(cell);
        }

        // Right cells
        for (i = 0; i < (LayoutSizes.longSide / 3 - LayoutSizes.spacing) / LayoutSizes.smallGap; i++) {
            int startX = LayoutSizes.longSide / 3 * 2 + LayoutSizes.spacing;
            // Right cells mirror the left ones: positions 1, 2 and so on from x 820 + 40 = 860,
            // stepping right by smallGap.
            Cell cell = new Cell(this, GameState.gameLayout, i + 1,
                    startX +
                            i * LayoutSizes.smallGap +
                            LayoutSizes.smallGap / 2, startY);
            cell.setClickable(false);
            cell.setContentDescription(getString(R.string.right));
            ViewCompat.setAccessibilityDelegate(cell, new AccessibilityDelegateCompat() {
                @Override
                public boolean dispatchPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
                    if (skipNextEvent) {
                        // Swallow the first event after the game state changes
                        skipNextEvent = false;
                        return true;
                    }

                    if (gameState == 0) {
                        return true;
                    }

                    int position = ((Cell) host).position;
                    // Positive positions give positive angles: cell 2 turns the wheel by 24.
                    GameState.steeringWheel.rotateWheel(position * 12);
                    GameState.playerCar.changeLane(2);
                    return true;
                }

                @Override
                public boolean performAccessibilityAction(View host, int action, Bundle args) {
                    return super.performAccessibilityAction(host, action, args);
                }
            });
            cell.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });

            cell.bringToFront();
            cells.add(cell);
        }
    }

    /**
     * Same dialog flow as confirmResume, asking the back-key question instead; continue goes
     * through resumeGame, and back goes through resetGame and showMenu.
     */
    public final void confirmBackToMenu() {
        pauseGame();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.confirmation)
                .setMessage(R.string.question_on_back)
                .setPositiveButton(R.string.continue_play, null)
                .setNegativeButton(R.string.back_to_menu, null).create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener () {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                Button dButtonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                final Button dButtonCancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                dButtonOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // resume the game
                        resumeGame();
                    }
                });

                dButtonCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        //go back to menu
                        resetGame();
                        showMenu();
                        GameState.music.seekTo(GameState.musicPosition);
                        GameState.music.start();
                    }
                });
            }
        });

        dialog.show();
    }

    /**
     * Tears down the previous road, cars, obstacles and engine sound, rebuilds them for the given
     * lane and obstacle counts, and starts a fresh round; level sets both GameState.distance and
     * the tile size.
     */
    public final void setupLevel(int level, int laneCount, int obstacleCount) {
        GameState.laneCount = laneCount;
        GameState.distance = level;
        // The tile size is twice the view height divided by level: with viewHeight 720 and level
        // 7, integer division gives 1440 / 7 = 205, which Math.round leaves at 205.
        LayoutSizes.tileSize = Math.round(LayoutSizes.viewHeight * 2 / level);

        // The null checks cover the first call, before any car exists; the road is always present
        // because onCreate builds it.
        if (GameState.roadAnimator != null)
            GameState.roadAnimator.removeViews();
        if (GameState.otherCar != null)
            GameState.otherCar.release();
        if (GameState.playerCar != null)
            GameState.playerCar.release();

        // Obstacle types are rebuilt before the new obstacles draw a random type from
        // GameState.obstacleTypes.
        Obstacle.initObstacleTypes();

        for (int i = 0; i < GameState.obstacles.size(); i++) {
            GameState.obstacles.get(i).release();
        }
        // Each old obstacle is released and then the list is emptied, so new obstacles are not
        // mixed in with old ones.
        GameState.obstacles.clear();

        // Stops the previous round's engine stream, if any, before startNewGame plays a new one.
        GameState.effectsPool.stop(GameState.engineStreamId);

        // game layout setup
        GameState.roadAnimator = new RoadAnimator(this, laneCount, level);
        GameState.playerCar = new Car(this, 0);
        GameState.otherCar = new Car(this, 1);
        // tiltTick reads the player's car, so its single chain starts once the car exists.
        tiltHandler.removeCallbacks(tiltTick);
        tiltHandler.post(tiltTick);

        // Setup obstacle for new game
        for (int i = 0; i < obstacleCount; i++) {
            Obstacle obs = new Obstacle(this, i);
            // Obstacle i spawns with index i and a type drawn by GameUtils.randomInt from the type
            // count minus one.
            obs.spawn(i, GameUtils.randomInt(GameState.obstacleTypes.size() - 1));
            obs.bringToFront();
            GameState.obstacles.add(obs);
        }

        // Raised last so the new road, car and obstacle views do not cover the wheel.
        GameState.steeringWheel.bringToFront();

        // Comes last because it starts the cars and obstacles, which must all exist by then.
        startNewGame();

    }

    // region Google sign in methods

    public final void startSignIn() {
        // Launches the interactive sign-in screen with RC_SIGN_IN.
        startActivityForResult(signInClient.getSignInIntent(), RC_SIGN_IN);
    }

    /**
     * Creates the leaderboard and player clients for the account, then fetches the current player
     * asynchronously; only on success is the name stored, the welcome toast shown and the buttons
     * switched to sign-out.
     */
    public final void loadPlayerInfo(GoogleSignInAccount signedInAccount) {
        leaderboardsClient = Games.getLeaderboardsClient(this, signedInAccount);
        playersClient = Games.getPlayersClient(this, signedInAccount);

        playersClient.getCurrentPlayer().addOnCompleteListener(new OnCompleteListener<Player>() {
            @Override
            public void onComplete(Task<Player> task) {
                if (task.isSuccessful()) {
                    Player player = task.getResult();
                    playerName = player.getDisplayName();
                    Toast.makeText(MainActivity.this, getString(R.string.welcome) + " " + playerName, Toast.LENGTH_LONG).show();

                    // Any exception while switching the buttons is printed and ignored, leaving
                    // the name and clients already set.
                    try {
                        SignInButton signInButton = findViewById(R.id.button_sign_in);
                        signInButton.setVisibility(View.GONE);
                        findViewById(R.id.button_sign_out).setVisibility(View.VISIBLE);

                    }catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Unlike pauseGame, this sets gameState to 0 from any state and calls stop rather than pause
     * on the obstacles; it runs on a crash and on a return to the menu.
     */
    public final void resetGame() {
        gameState = 0;
        GameState.roadAnimator.stopAnimation();
        GameState.playerCar.stop();
        GameState.otherCar.stop();
        for (int i = 0; i < GameState.obstacles.size(); i++) {
            GameState.obstacles.get(i).stop();
        }
        // Ends the tick chain, then stops the engine stream.
        handler.removeCallbacks(gameTick);
        GameState.effectsPool.stop(GameState.engineStreamId);
    }

    // endregion


    // Used to load our native lib
    static {
        // Loaded once when the class initialises; if the library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError at that point.
        System.loadLibrary("native-lib");
    }
}
