/*
 * Draws a semicircular progress track. setMax and setProgress only store a value and invalidate,
 * and onDraw recomputes the arc and the thumb from the current size on every draw. The full circle
 * is fitted in the padded box, so the lower half of the view stays empty.
 */
package com.jaldetia.hourlyforecast.realtime.weather.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Progress drawn along the upper half of a circle, from the left end (0) to the right end (max),
 * with a dot at the current position. The home page uses it for the share of daylight passed
 * between sunrise and sunset.
 */
public class CircularSeekBar extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private int max = 100;
    private int progress = 0;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        // Strokes are given in dp and scaled by the screen density, so they look the same
        // thickness on every screen.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(3 * density);
        progressPaint.setColor(0xFFFFD54F);
        thumbPaint.setColor(0xFFFFD54F);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float thumbRadius = 6 * getResources().getDisplayMetrics().density;
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius is shortened by the thumb radius so the dot stays inside the view at both
        // ends; a view too small for that draws nothing.
        float radius = Math.min(width, height) / 2 - thumbRadius;
        if (radius <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Angles run clockwise from 3 o'clock, so 180 is the left end and 360 the right end.
        canvas.drawArc(arcRect, 180, 180, false, trackPaint);
        // Example: a 200x120 px view at density 2 with no padding gives thumbRadius 12 and radius
        // 48. Progress 25 of 100 sweeps 45°, so the dot sits at 225°, about 34 px left of and 34
        // px above the centre. With max 0 or less only the track is drawn and the dot sits at the
        // left end. Progress is not clamped, so values outside 0..max draw past the ends.
        float sweep = max > 0 ? 180f * progress / max : 0;
        canvas.drawArc(arcRect, 180, sweep, false, progressPaint);
        double angle = Math.toRadians(180 + sweep);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), thumbRadius, thumbPaint);
    }
}
