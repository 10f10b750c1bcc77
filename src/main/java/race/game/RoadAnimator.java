/*
 * Builds one road bitmap of grass, hedges and alternating lanes, shows it in two stacked
 * ImageViews in the middle third of GameState.gameLayout, and scrolls both with an endlessly
 * repeating linear ValueAnimator. Each update shifts the pair down by the animated fraction of the
 * view height. When the value wraps back toward 0, the listener calls applySpeed, which restarts
 * the animator with a new duration if setSpeed changed speed. GameState.gameLayout and LayoutSizes
 * must be set up before construction.
 */
package race.game;

import static race.game.LayoutSizes.laneWidth;
import static race.game.LayoutSizes.longSide;
import static race.game.LayoutSizes.sideWidth;
import static race.game.LayoutSizes.viewHeight;
import static race.game.LayoutSizes.viewWidth;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talvaro.race2gether.R;

/**
 * Two-tile seamless road scroller.
 */
public class RoadAnimator {


    /**
     * Last animated value in [0, 1]; a drop means the animation repeated.
     */
    public float progress;

    /**
     * Time required for a complete tile.
     */
    public float speed;

    /**
     * {@code speed} that has been applied.
     * When {@code speed} and this variable differ,
     * the animation should be restarted.
     */
    public float appliedSpeed;

    public Bitmap roadBitmap;

    public Context context;

    public int laneCount;

    public ImageView topView;

    public ImageView bottomView;

    public ValueAnimator animator;

    /**
     * Builds the road views and their scroll animator.
     */
    public RoadAnimator(Context context, int laneCount, int speed) {
        this.context = context;
        this.laneCount = laneCount;
        // This also writes LayoutSizes.laneOffset, which laneCenter depends on.
        roadBitmap = buildRoadBitmap();

        topView = new ImageView(context);
        GameState.gameLayout.addView(topView);
        topView.setX(longSide/3);
        topView.setY(0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)topView.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        topView.setLayoutParams(layoutParams);
        topView.setImageBitmap(roadBitmap);

        bottomView = new ImageView(context);
        GameState.gameLayout.addView(bottomView);
        bottomView.setX(longSide/3);
        bottomView.setY(0);
        layoutParams = (RelativeLayout.LayoutParams)bottomView.getLayoutParams();
        layoutParams.width = viewWidth;
        layoutParams.height = viewHeight;
        bottomView.setLayoutParams(layoutParams);
        bottomView.setImageBitmap(roadBitmap);

        this.speed = speed;
        animator = ValueAnimator.ofFloat(0, 1);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        // speed is in seconds per tile, so a speed of 3 gives a 3000 ms cycle.
        animator.setDuration(speed*1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (Float)animation.getAnimatedValue();
                float height = getTopView().getHeight();
                // The top view slides down by the animated fraction and the bottom view sits
                // exactly one height above it. With a height of 900 and a value of 0.5, top is at
                // 450 and bottom at -450, so the two tiles always cover the view.
                float delta = height * progress;
                getTopView().setTranslationY(delta);
                getBottomView().setTranslationY(delta - height);
                // A value below the previous one means the cycle wrapped, which is the only point
                // where a new speed is applied.
                if (getProgress() > progress) { // repeat
                    applySpeed();
                }
                setProgress(progress);
            }
        });
    }

    /**
     * Stops the animation.
     *
     * The animation does not start again
     * until {@link #startAnimation} method is called.
     */
    public void stopAnimation() {
        animator.cancel();
    }

    /**
     * Starts the animation.
     */
    public void startAnimation() {
        animator.start();
    }

    public void removeViews() {
        GameState.gameLayout.removeView(topView);
        GameState.gameLayout.removeView(bottomView);
    }

    /**
     * Sets a new {@code speed} value and adjusts the engine sound rate.
     *
     * The new speed is applied when the current cycle repeats.
     * If {@code speed} holds a same value, there is no effect.
     */
    public void setSpeed(float speed) {
        // adjust engine sound
        GameState.effectsPool.setRate(GameState.engineStreamId, 0.5f+1.5f*(7-speed)/4.5f);
        this.speed = speed;
    }

    public final Bitmap buildRoadBitmap() {
        // Equal grass margins fill the width left after the two hedges and the lanes. A width of
        // 720, unit 40 and 4 lanes give (720 - 80 - 320) / 2 = 160 px on each side. The margin
        // must stay above zero for the grass bitmap to be scaled.
        int offset = (viewWidth - 2*sideWidth - laneCount*laneWidth)/2;
        // The first lane's screen x adds the margin, the left hedge and the view's own x of
        // longSide / 3.
        LayoutSizes.laneOffset = offset + sideWidth + longSide/3;
        Bitmap grassBitmap = GameUtils.loadScaledBitmap(context, R.raw.img_grass, offset, viewHeight);
        Bitmap hedgeBitmap = GameUtils.loadScaledBitmap(context, R.raw.img_le, sideWidth, viewHeight);
        Bitmap oddBitmap = GameUtils.loadScaledBitmap(context, R.raw.img_odd_lane, laneWidth, viewHeight);
        Bitmap evenBitmap = GameUtils.loadScaledBitmap(context, R.raw.img_even_lane, laneWidth, viewHeight);
        Bitmap routeBitmap = Bitmap.createBitmap(viewWidth, viewHeight, oddBitmap.getConfig());
        Canvas canvas = new Canvas(routeBitmap);
        int left = 0;
        canvas.drawBitmap(grassBitmap, left, 0, null);
        left += offset;
        canvas.drawBitmap(hedgeBitmap, left, 0, null);
        left += sideWidth;
        for (int i=0;i<laneCount;i++) {
            if (i%2 == 0) {
                canvas.drawBitmap(evenBitmap, left, 0, null);
            } else {
                canvas.drawBitmap(oddBitmap, left, 0, null);
            }
            left += laneWidth;
        }
        canvas.drawBitmap(hedgeBitmap, left, 0, null);
        left += sideWidth;
        canvas.drawBitmap(grassBitmap, left, 0, null);
        // The source tiles are recycled once drawn, since only the composed bitmap is kept.
        grassBitmap.recycle();
        hedgeBitmap.recycle();
        oddBitmap.recycle();
        evenBitmap.recycle();
        return routeBitmap;
    }

    public final void applySpeed() {
        // appliedSpeed starts at 0, so the first wrap with a nonzero speed restarts the animator
        // once with the same duration. Later restarts happen only after setSpeed changes speed.
        if (this.speed != appliedSpeed) {
            appliedSpeed = this.speed;
            stopAnimation();
            animator.setDuration(Math.round(appliedSpeed*1000));
            startAnimation();
        }
    }

    private float getProgress() {
        return progress;
    }

    private float setProgress(float progress) {
        this.progress = progress;
        return progress;
    }

    private ImageView getTopView() {
        return topView;
    }

    private ImageView getBottomView() {
        return bottomView;
    }
}
