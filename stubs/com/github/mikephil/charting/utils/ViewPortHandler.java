// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.utils.ViewPortHandler: the area of the
// chart the data is drawn in, handed to value formatters.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF contentRect = new RectF();

    /**
     * Nothing resizes this rectangle here, so it stays empty; MPAndroidChart sets it from the
     * chart's size and offsets.
     */
    public RectF getContentRect() {
        return contentRect;
    }
}
