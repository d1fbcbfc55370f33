package com.obvilio.radioparsifal.Utility;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned a quarter: drawn bottom to top, and a drag sets the progress from the touch's
 * height, the bottom being 0.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped, so the horizontal track is laid out along the view's
        // height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result is swapped back, so the view takes the
        // tall shape.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // After rotating by -90, a track point at x lands at screen y = height - x, so x = 0 is
        // the bottom edge.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar returns false and leaves the touch to its parents.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Y grows downward, so it is inverted. With max 100 and height 200, a touch at y
                // 50 gives 100 - 25 = 75. ProgressBar clamps touches outside the view to 0..max.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                updateThumb();
                break;
        }
        // Every event is consumed, including ones not handled above.
        return true;
    }

    /** Lays the thumb out again for the current progress, which a plain setProgress doesn't. */
    public void updateThumb() {
        // The real width and height are passed; onSizeChanged swaps them again before SeekBar sees
        // them.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
