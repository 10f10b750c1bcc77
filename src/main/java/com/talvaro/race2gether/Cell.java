/*
 * Adds an invisible view of smallGap by arrowHeight, centred on (centerX, centerY), to the given
 * layout and tags it with its steering position.
 */
package com.talvaro.race2gether;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import race.game.LayoutSizes;

/**
 * One touch exploration cell over a steering arrow. position counts from the road outward,
 * negative on the left and positive on the right.
 */
public class Cell extends View {
    public int position;

    public Cell(Context context, RelativeLayout layout, int position, int centerX, int centerY) {
        super(context);
        this.position = position;
        layout.addView(this);
        // addView runs first so the view has RelativeLayout params to cast and resize.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = LayoutSizes.smallGap;
        params.height = LayoutSizes.arrowHeight;
        setLayoutParams(params);
        setX(centerX - LayoutSizes.smallGap / 2);
        setY(centerY - LayoutSizes.arrowHeight / 2);
        // A bare View has no content, so this marks it as one touch exploration can land on.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }
}
