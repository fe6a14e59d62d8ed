/*
 * Progress bar whose indeterminate drawable can be recolored: setColorFilter builds a color-matrix
 * filter and stores it, and draw applies that stored filter to the indeterminate drawable before
 * each draw pass.
 */
package com.prirolix.ecg.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class SpauldingTintableProgressBar extends ProgressBar {
    private ColorFilter mColorFilter = null;

    public SpauldingTintableProgressBar(Context context) {
        super(context, null);
    }

    public SpauldingTintableProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorFilter(int toColor)
    {
        float a = 1.0f;

        // Integer divisions shift each channel down to roughly 0..255
        float r = ((toColor & 0x00ff0000) / 65535);
        float g = ((toColor & 0x0000ff00) / 0x000000ff);
        float b = ((toColor & 0x000000ff) / 1.0f);

        // Each RGB row has zero weights and only an offset, so every pixel takes the fixed r, g, b
        // values while its alpha stays the source alpha times a.
        float colorM[] = new float[] {
                   0, 0, 0, 0, r,
                   0, 0, 0, 0, g,
                   0, 0, 0, 0, b,
                   0, 0, 0, a, 0 };


        mColorFilter = new ColorMatrixColorFilter(colorM);
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is tinted until setColorFilter has been called, and a new filter shows only on
        // the next draw because setColorFilter does not invalidate the view.
        if(mColorFilter != null) {
            getIndeterminateDrawable().setColorFilter(mColorFilter);
        }
        super.draw(canvas);
    }
}
