package com.talvaro.race2gether;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import race.game.GameState;
import race.game.LayoutSizes;

/**
 * The scoreboard displays the player's streak of avoiding collisions. It is derived from the
 * Android AppCompatImageView class and simply draws numbers as bitmaps based on the streak value.
 * The setNum() method draws a number, while showNumber() only writes the value without setting the location.
 */
public class Score extends AppCompatImageView {
    /**
     * Indexed by digit value, so only the characters 0-9 can be drawn.
     */
    public Bitmap[]digitBitmaps = new Bitmap[10]; // Holds a bitmap number for each of the 10 digits 0-9
    public int digitWidth;                    // The width of a single number
    public int digitHeight;                   // The height of a number
    public Context context;                   // Our context, lets us load resources

    /**
     * This is the only constructor that stores context, which setNum() uses, and adds the view to
     * GameState.gameLayout.
     */
    public Score(Context context) {
        super(context);
        // Set up the digital bitmaps.
        this.context = context;
        digitBitmaps[0] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d0));
        digitBitmaps[1] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d1));
        digitBitmaps[2] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d2));
        digitBitmaps[3] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d3));
        digitBitmaps[4] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d4));
        digitBitmaps[5] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d5));
        digitBitmaps[6] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d6));
        digitBitmaps[7] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d7));
        digitBitmaps[8] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d8));
        digitBitmaps[9] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d9));
        // Digit 9 sets the cell size, and the scratch bitmap gets one spare cell. Drawing advances
        // by each digit's real width, so digits may differ as long as the total fits.
        digitWidth = digitBitmaps[9].getWidth();
        digitHeight = digitBitmaps[9].getHeight();
        // Add to the display
        GameState.gameLayout.addView(this);
    }

    /**
     * Renders a number as a bitmap built from the digit images.
     * @param num The number to render
     * @return The bitmap for that number
     */
    public final Bitmap renderNumber(int num) {
        // Write the number into a string to get the number of digits
        String s = Integer.toString(num);
        // Start with an empty blank image. The width will grow as we fill in the numbers from L to R.
        Bitmap bitmap = Bitmap.createBitmap(digitWidth * (s.length()+1), digitHeight, digitBitmaps[9].getConfig());
        // Make it drawable
        Canvas canvas = new Canvas(bitmap);
        // A do-while draws at least one digit, so 0 renders as "0". num must not be negative,
        // since a '-' has no digit bitmap.
        int i = 0, x = 0;
        do {
            // Each character's numeric value indexes digitBitmaps.
            canvas.drawBitmap(digitBitmaps[Character.getNumericValue(s.charAt(i))], x, 0, null);
            // x ends as the drawn width that the bitmap is trimmed to. Three 40 px digits give x =
            // 120, and with a height of 60 and medalSize 90 the result is 180 by 90.
            x += digitBitmaps[Character.getNumericValue(s.charAt(i))].getWidth();
        }
        while (i++ < s.length()-1);
        // Trim the bitmap to the number with the proper width.
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, x, bitmap.getHeight());
        // Free up previous one
        bitmap.recycle();
        // Scale it to the desired size
        Bitmap scaled = Bitmap.createScaledBitmap(result, result.getWidth()*LayoutSizes.medalSize/result.getHeight(), LayoutSizes.medalSize, false);
        // Reclaim unused memory
        result.recycle();
        // Return the scaled result
        return scaled;
    }

    /**
     * Shows the number as a bitmap in the ImageView. The position isn't adjusted, just the bitmap is set.
     * @param num Number to show
     */
    public void showNumber(int num) {
        // Use the number
        setImageBitmap(renderNumber(num));
        // Set the content description that tells visually impaired players their streak
        setContentDescription(Integer.toString(num));
    }

    /**
     * Sets the score number and draws the score in the ImageView. The number is centered
     * horizontally and placed one number-height below the top.
     * @param num Number to show
     */
    public void setNum(int num) {
        // Use the number to create a bitmap
        Bitmap number = renderNumber(num);
        // Use it to draw the number in the image view
        this.setImageBitmap(number);
        // Set the position
        this.setX(LayoutSizes.longSide/2-number.getWidth()/2);
        // Places the number one rendered number-height below the top.
        this.setY(number.getHeight());
        // Keeps the score above views added after it.
        this.bringToFront();
        // Set the content description that tells visually impaired players their streak
        setContentDescription(context.getString(R.string.score) + ": " + Integer.toString(num));
    }

    /**
     * Layout-inflation constructor. It neither stores context nor adds itself to
     * GameState.gameLayout.
     */
    public Score(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Set up the digital bitmaps.
        digitBitmaps[0] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d0));
        digitBitmaps[1] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d1));
        digitBitmaps[2] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d2));
        digitBitmaps[3] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d3));
        digitBitmaps[4] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d4));
        digitBitmaps[5] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d5));
        digitBitmaps[6] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d6));
        digitBitmaps[7] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d7));
        digitBitmaps[8] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d8));
        digitBitmaps[9] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d9));
        digitWidth = digitBitmaps[9].getWidth();
        digitHeight = digitBitmaps[9].getHeight();
    }

    /**
     * Same as the two-argument constructor, with a default style attribute.
     */
    public Score(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set up the digital bitmaps.
        digitBitmaps[0] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d0));
        digitBitmaps[1] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d1));
        digitBitmaps[2] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d2));
        digitBitmaps[3] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d3));
        digitBitmaps[4] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d4));
        digitBitmaps[5] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d5));
        digitBitmaps[6] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d6));
        digitBitmaps[7] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d7));
        digitBitmaps[8] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d8));
        digitBitmaps[9] =  BitmapFactory.decodeStream(context.getResources().openRawResource(R.raw.d9));
        digitWidth = digitBitmaps[9].getWidth();
        digitHeight = digitBitmaps[9].getHeight();
    }
}
