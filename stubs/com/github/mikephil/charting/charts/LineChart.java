// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.charts.LineChart: a View that
// draws each data set of its LineData as a straight-segment line (with optional fill and circles)
// and a value label above every point, made by the set's IValueFormatter. Touch, zoom, axes,
// legend and description settings are stored only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends View {
    // The library keeps at least this much room (dp) around the drawing area.
    private static final float MIN_OFFSET_DP = 15f;

    private LineData data;
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();

    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom = false;
    private boolean doubleTapToZoomEnabled = true;
    private boolean highlightPerDragEnabled = true;
    private boolean dragDecelerationEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
        init();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        circlePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public LineData getData() {
        return data;
    }

    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Only schedules a redraw here; the library's chart also recalculates axis ranges, legend and
     * offsets when this is called.
     */
    public void notifyDataSetChanged() {
        invalidate();
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        this.dragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
        this.scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        this.scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        this.scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        this.highlightPerDragEnabled = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        this.dragDecelerationEnabled = enabled;
    }

    public void setDragDecelerationFrictionCoef(float coef) {
        this.dragDecelerationFrictionCoef = coef;
    }

    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    public void setDrawBorders(boolean enabled) {
        this.drawBorders = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no data this stub draws nothing, while the library's chart writes its no-data text,
        // "No chart data available." by default, in the middle of the view.
        if (data == null || data.getDataSetCount() == 0 || data.getXMin() > data.getXMax()) {
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        float offset = MIN_OFFSET_DP * density;
        RectF content = viewPortHandler.getContentRect();
        content.set(offset, offset, getWidth() - offset, getHeight() - offset);

        // The value range is the left axis' custom minimum/maximum where set, otherwise the data's
        // range with 10 % room above and below.
        float range = data.getYMax() - data.getYMin();
        float yMin = axisLeft.isAxisMinCustom() ? axisLeft.getAxisMinimum() : data.getYMin() - range * 0.1f;
        float yMax = axisLeft.isAxisMaxCustom() ? axisLeft.getAxisMaximum() : data.getYMax() + range * 0.1f;
        if (yMax <= yMin) {
            yMax = yMin + 1f;
            yMin = yMin - 1f;
        }
        float xMin = data.getXMin();
        float xRange = data.getXMax() - xMin;

        for (int i = 0; i < data.getDataSetCount(); i++) {
            // Sets are cast to LineDataSet here, so any other ILineDataSet implementation throws
            // ClassCastException, while the library's renderer works through the interface.
            LineDataSet set = (LineDataSet) data.getDataSetByIndex(i);
            List<Entry> entries = set.getValues();
            if (entries.isEmpty()) {
                continue;
            }
            float[] xs = new float[entries.size()];
            float[] ys = new float[entries.size()];
            Path line = new Path();
            for (int j = 0; j < entries.size(); j++) {
                Entry entry = entries.get(j);
                xs[j] = xRange == 0f ? content.centerX()
                        : content.left + (entry.getX() - xMin) / xRange * content.width();
                ys[j] = content.bottom - (entry.getY() - yMin) / (yMax - yMin) * content.height();
                if (j == 0) {
                    line.moveTo(xs[j], ys[j]);
                } else {
                    line.lineTo(xs[j], ys[j]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                float fillY = content.bottom - (fillLevel(set, yMin, yMax) - yMin) / (yMax - yMin) * content.height();
                Path fill = new Path(line);
                fill.lineTo(xs[xs.length - 1], fillY);
                fill.lineTo(xs[0], fillY);
                fill.close();
                Drawable drawable = set.getFillDrawable();
                if (drawable != null) {
                    canvas.save();
                    canvas.clipPath(fill);
                    drawable.setBounds((int) content.left, (int) content.top, (int) content.right, (int) content.bottom);
                    drawable.draw(canvas);
                    canvas.restore();
                } else {
                    fillPaint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xffffff));
                    canvas.drawPath(fill, fillPaint);
                }
            }

            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(line, linePaint);

            float circleRadius = set.getCircleRadius() * density;
            if (set.isDrawCirclesEnabled()) {
                for (int j = 0; j < xs.length; j++) {
                    circlePaint.setColor(set.getCircleColor());
                    canvas.drawCircle(xs[j], ys[j], circleRadius, circlePaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        circlePaint.setColor(Color.WHITE);
                        canvas.drawCircle(xs[j], ys[j], circleRadius / 2f, circlePaint);
                    }
                }
            }

            // Labels are drawn whenever enabled here; the library draws them only while the entry
            // count is below the chart's maximum visible count, 100 by default.
            if (set.isDrawValuesEnabled()) {
                valuePaint.setColor(set.getValueTextColor());
                valuePaint.setTextSize(set.getValueTextSize() * density);
                // Labels sit above the point, clear of its circle.
                float valueOffset = (int) (circleRadius * 1.75f);
                if (!set.isDrawCirclesEnabled()) {
                    valueOffset = valueOffset / 2f;
                }
                IValueFormatter formatter = set.getValueFormatter();
                for (int j = 0; j < xs.length; j++) {
                    Entry entry = entries.get(j);
                    String text = formatter != null
                            ? formatter.getFormattedValue(entry.getY(), entry, i, viewPortHandler)
                            : String.valueOf(entry.getY());
                    canvas.drawText(text, xs[j], ys[j] - valueOffset, valuePaint);
                }
            }
        }
    }

    /**
     * The value the fill reaches down (or up) to, chosen as the library's default fill formatter
     * does: zero when the set crosses it, otherwise the chart edge on the set's side of zero.
     */
    private float fillLevel(LineDataSet set, float chartMin, float chartMax) {
        if (set.getYMax() > 0f && set.getYMin() < 0f) {
            return 0f;
        }
        float max = data.getYMax() > 0f ? 0f : chartMax;
        float min = data.getYMin() < 0f ? 0f : chartMin;
        return set.getYMin() >= 0f ? min : max;
    }
}
