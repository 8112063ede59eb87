// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.data.Entry: one (x, y) point.
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

public class Entry {
    private final float x;
    private final float y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    // The icon is accepted for the API's sake; the stand-in chart draws no icons.
    public Entry(float x, float y, Drawable icon) {
        this(x, y);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
