/*
 * Carries one bar's progress, min and max; the constructor sets those three and leaves progressMax
 * at zero.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
