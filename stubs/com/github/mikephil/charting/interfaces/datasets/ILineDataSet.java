// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.interfaces.datasets.ILineDataSet: the
// element type of LineData's set list (LineDataSet is the only implementation).
package com.github.mikephil.charting.interfaces.datasets;

/**
 * Declares nothing here, unlike MPAndroidChart's ILineDataSet, which declares the line styling
 * getters its renderer reads.
 */
public interface ILineDataSet {
}
