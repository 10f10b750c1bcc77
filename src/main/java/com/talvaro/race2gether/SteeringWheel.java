package com.talvaro.race2gether;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import race.game.GameState;
import race.game.GameUtils;
import race.game.LayoutSizes;

/**
 * The steering wheel image, drawn bottom-aligned and rotated to show steering.
 */
public class SteeringWheel extends AppCompatImageView {
    public Bitmap wheelBitmap;   // Image of the steering wheel
    public Bitmap rotatedBitmap = null;

    public SteeringWheel(Context context) {
        super(context);
        // Load the wheel image and scale it to the wheel size
        Bitmap bitmap = GameUtils.decodeRawResource(context, R.raw.img_wheel);
        // Scaled to spacing wide by gap high, and the layout params below use the same size.
        wheelBitmap = Bitmap.createScaledBitmap(bitmap, LayoutSizes.spacing, LayoutSizes.gap, false);
        bitmap.recycle();
        // Show it
        this.setImageBitmap(wheelBitmap);
        // Add it to the main display
        GameState.gameLayout.addView(this);
        // Resize the layout to the wheel size
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        // getLayoutParams() is only set after addView(), so this must follow it.
        layoutParams.width = LayoutSizes.spacing;
        layoutParams.height = LayoutSizes.gap;
        this.setLayoutParams(layoutParams);
        // Place it at the visible point of the screen
        this.setX(LayoutSizes.longSide/3 + (LayoutSizes.viewWidth-LayoutSizes.spacing)/2);
        this.setY(LayoutSizes.viewHeight-LayoutSizes.gap);
        // Set the content description that tells visually impaired players this is the wheel
        setContentDescription(context.getString(R.string.wheel));
        setClickable(false);
        // The wheel is hidden from accessibility services.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
    }

    /**
     * Always rotates the unrotated wheelBitmap, so the angle is absolute and doesn't add up over
     * calls.
     */
    public void rotateWheel(int degrees) {
        // Generate a rotated bitmap, and show it. Free old one.
        Bitmap image = GameUtils.rotateBitmap(wheelBitmap, degrees);
        this.setImageBitmap(image);
        // The old rotated bitmap is recycled only after the new one is shown, so the view never
        // holds a recycled bitmap. wheelBitmap is kept as the source.
        if (rotatedBitmap != null) {
            rotatedBitmap.recycle();
        }
        rotatedBitmap = image;
    }
}
