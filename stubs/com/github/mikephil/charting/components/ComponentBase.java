// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.ComponentBase: the shared
// settings of the chart's parts. The stand-in LineChart draws no axes, legend or description, so
// the settings are stored only.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    protected boolean enabled = true;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Stored as given; the library clamps it to 6–24 dp.
     */
    public void setTextSize(float size) {
        this.textSize = size;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }
}
