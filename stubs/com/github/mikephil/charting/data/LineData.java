// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.data.LineData: the data sets of a
// LineChart and their common x/y range (recomputed by notifyDataChanged()).
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets;
    private float xMin;
    private float xMax;
    private float yMin;
    private float yMax;

    public LineData(ILineDataSet... dataSets) {
        this(new ArrayList<>(Arrays.asList(dataSets)));
    }

    public LineData(List<ILineDataSet> dataSets) {
        this.dataSets = dataSets;
        notifyDataChanged();
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public ILineDataSet getDataSetByIndex(int index) {
        if (index < 0 || index >= dataSets.size()) {
            return null;
        }
        return dataSets.get(index);
    }

    public List<ILineDataSet> getDataSets() {
        return dataSets;
    }

    public void notifyDataChanged() {
        xMin = Float.MAX_VALUE;
        xMax = -Float.MAX_VALUE;
        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;
        for (ILineDataSet set : dataSets) {
            // Sets are cast to LineDataSet here, so another ILineDataSet implementation throws
            // ClassCastException, unlike the library.
            for (Entry entry : ((LineDataSet) set).getValues()) {
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMin = Math.min(yMin, entry.getY());
                yMax = Math.max(yMax, entry.getY());
            }
        }
    }

    public float getXMin() {
        return xMin;
    }

    public float getXMax() {
        return xMax;
    }

    public float getYMin() {
        return yMin;
    }

    public float getYMax() {
        return yMax;
    }

    public void setValueTextColor(int color) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setValueTextColor(color);
        }
    }

    public void setValueTextSize(float size) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setValueTextSize(size);
        }
    }

    public void setHighlightEnabled(boolean enabled) {
        for (ILineDataSet set : dataSets) {
            ((LineDataSet) set).setHighlightEnabled(enabled);
        }
    }
}
