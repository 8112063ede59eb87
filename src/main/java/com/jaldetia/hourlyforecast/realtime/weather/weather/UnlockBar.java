/*
 * Draws a rounded track and a round thumb placed thumbOffset pixels from the left padding, and
 * turns horizontal drags that start on the thumb into that offset. onTouchEvent claims a gesture
 * only when it starts over the thumb. moveThumb clamps the offset and redraws. On release, the bar
 * either calls the listener at full travel or snaps back through reset. After an unlock the thumb
 * stays at the end until the owner calls reset.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-unlock bar: a rounded track with a round thumb at its start. Dragging the thumb to the
 * end of the track reports onUnlock; letting go earlier puts it back.
 */
public class UnlockBar extends View {

    public interface OnUnlockListener {
        void onUnlock();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackRect = new RectF();
    private OnUnlockListener onUnlockListener;
    /**
     * How far the thumb has been dragged from its start, in pixels.
     */
    private float thumbOffset = 0;
    /**
     * Finger x minus thumbOffset at touch down, so x - touchStartX keeps the grabbed point of the
     * thumb under the finger.
     */
    private float touchStartX;
    private boolean dragging = false;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        thumbPaint.setColor(0xFFFFFFFF);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        onUnlockListener = listener;
    }

    public void reset() {
        dragging = false;
        thumbOffset = 0;
        invalidate();
    }

    /**
     * Half the inner height. It serves as the track's corner radius, half the thumb's hit width
     * and the thumb's centre line.
     */
    private float getThumbRadius() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    /**
     * Full travel: inner width minus one thumb diameter, never below 0. Example: width 400, height
     * 80 and no padding give radius 40 and 320.
     */
    private float getMaxOffset() {
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * getThumbRadius());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getThumbRadius();
        trackRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(trackRect, radius, radius, trackPaint);
        // The thumb sits a little inside the track.
        canvas.drawCircle(getPaddingLeft() + radius + thumbOffset, getPaddingTop() + radius, radius * 0.85f, thumbPaint);
    }

    private void moveThumb(float x) {
        // Clamped to 0..getMaxOffset(). Example: grab at x 30 with offset 0 and drag to x 130, and
        // the offset becomes 100.
        thumbOffset = Math.min(getMaxOffset(), Math.max(0, x - touchStartX));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb starts a drag.
                float thumbLeft = getPaddingLeft() + thumbOffset;
                // Only x is tested, so any y inside the view counts. Returning false passes the
                // rest of this gesture to other views.
                if (event.getX() < thumbLeft || event.getX() > thumbLeft + 2 * getThumbRadius()) {
                    return false;
                }
                dragging = true;
                touchStartX = event.getX() - thumbOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    moveThumb(event.getX());
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    return false;
                }
                moveThumb(event.getX());
                dragging = false;
                // moveThumb clamps to the maximum, so this holds only when the finger reached or
                // passed the end; when getMaxOffset is 0, every release holds.
                if (thumbOffset >= getMaxOffset()) {
                    if (onUnlockListener != null) {
                        onUnlockListener.onUnlock();
                    }
                } else {
                    reset();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
