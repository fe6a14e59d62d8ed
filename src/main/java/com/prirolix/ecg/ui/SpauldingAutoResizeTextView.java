/*
 * Keeps the text on one line by shrinking it until it fits the width inside the padding. The size
 * starts at the maximum and drops 1px at a time while the measured width is too large, stopping at
 * an 8sp floor. Each text change, size change or new maximum runs the fit again.
 */
package com.prirolix.ecg.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, down from a maximum size, until it fits on one line.
 */
public class SpauldingAutoResizeTextView extends TextView {
    private static final float MIN_TEXT_SIZE_SP = 8f;

    private float maxTextSize;

    public SpauldingAutoResizeTextView(Context context) {
        this(context, null);
    }

    public SpauldingAutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The starting maximum is the size from the layout or style, in pixels.
        maxTextSize = getTextSize();
        setMaxLines(1);
    }

    /**
     * @param size the largest text size, in sp, the text is drawn at
     */
    public void setMaxTextSize(float size) {
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics());
        resizeText(getWidth());
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        resizeText(getWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resizeText(w);
    }

    private void resizeText(int width) {
        // Before layout the width is 0, so there is nothing to fit yet.
        int available = width - getPaddingLeft() - getPaddingRight();
        if (available <= 0 || maxTextSize <= 0) {
            return;
        }
        float minSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
        // Measures with a copy, so trial sizes never change the view's own paint.
        Paint paint = new Paint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        String text = getText().toString();
        // Example: max 30px, 100px available, text 125px wide at 30px; at 24px it measures about
        // 100px and stops. The result can land up to 1px below the floor.
        while (size > minSize && paint.measureText(text) > available) {
            size -= 1f;
            paint.setTextSize(size);
        }
        // Skips redundant updates when the fitted size is already applied.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
