// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.AxisBase. A custom minimum
// or maximum is what the stand-in LineChart uses for its value range; the other settings are
// stored only.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
    protected boolean drawGridLines = true;
    protected boolean drawAxisLine = true;
    protected boolean granularityEnabled = false;
    protected boolean customAxisMin = false;
    protected boolean customAxisMax = false;
    protected float axisMinimum = 0f;
    protected float axisMaximum = 0f;

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        this.granularityEnabled = enabled;
    }

    /**
     * Sets only the value here; the library also updates its stored axis range.
     */
    public void setAxisMinimum(float min) {
        customAxisMin = true;
        axisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        customAxisMax = true;
        axisMaximum = max;
    }

    public boolean isAxisMinCustom() {
        return customAxisMin;
    }

    public boolean isAxisMaxCustom() {
        return customAxisMax;
    }

    public float getAxisMinimum() {
        return axisMinimum;
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
