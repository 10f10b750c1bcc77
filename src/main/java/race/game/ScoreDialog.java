/*
 * A dialog that shows the final score, the best score and a medal chosen from the score, and
 * closes when the close button is pressed. The constructor stores the values and onCreate puts
 * them into the views; the framework runs onCreate when the dialog is first shown.
 */
package race.game;

import static race.game.LayoutSizes.medalSize;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talvaro.race2gether.R;
import com.talvaro.race2gether.Score;

/**
 * Score dialog showing a medal, the score and the best score.
 */
public class ScoreDialog extends Dialog implements View.OnClickListener {

    public int score;

    public int bestScore;

    public ImageView medalView;

    public Score scoreView;

    public Score bestScoreView;

    public Activity activity;

    public ScoreDialog(Activity activity, int startX, int startY, int score, int bestScore) {
        // Only the scores and the activity are kept; the activity supplies resources and strings
        // in onCreate.
        super(activity);
        this.score=score;
        this.bestScore=bestScore;
        this.activity=activity;
    }

    @Override
    public void onClick(View view) {
        // Clicks from any other view are ignored.
        if (view.getId() == R.id.btn_close) {
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.score);
        findViewById(R.id.btn_close).setOnClickListener(this);
        medalView = findViewById(R.id.medal);
        bestScoreView = findViewById(R.id.best_score);
        scoreView = findViewById(R.id.score);
        // The medal area is sized from LayoutSizes.medalSize, three of them wide and six tall, so
        // initSizes must have run first.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)medalView.getLayoutParams();
        layoutParams.width = medalSize*3;
        layoutParams.height = medalSize*6;
        Bitmap bitmap;
        String medal;
        medalView.setLayoutParams(layoutParams);
        // Score bands are: below 20 no medal, 20 to 39 bronze, 40 to 59 silver, 60 to 99 gold, and
        // 100 and up platinum. A score of 45 fails the first two tests and gets silver.
        if (this.score < 20) {
            bitmap = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.md_nothing));
            medal = activity.getString(R.string.medal_no);
        } else if (this.score < 40) {
            bitmap = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.md_bronze));
            medal = activity.getString(R.string.medal_bronze);
        } else if (this.score < 60) {
            bitmap = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.md_silver));
            medal = activity.getString(R.string.medal_silver);
        } else if (this.score < 100) {
            bitmap = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.md_gold));
            medal = activity.getString(R.string.medal_gold);
        } else {
            bitmap = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.raw.md_platinum));
            medal = activity.getString(R.string.medal_platinum);
        }
        medalView.setImageBitmap(bitmap);
        // The medal name goes into the content description so screen readers announce it.
        medalView.setContentDescription(medal);
        scoreView = findViewById(R.id.score);
        scoreView.showNumber(this.score);
        bestScoreView = findViewById(R.id.best_score);
        bestScoreView.showNumber(this.bestScore);
        // The localized title is upper-cased and shown both as the window title and in the
        // layout's title view.
        String title = activity.getString(R.string.score).toUpperCase();
        setTitle(title);
        ((TextView)findViewById(R.id.title)).setText(title);
    }
}
