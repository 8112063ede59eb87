// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.Description (the chart's
// description text; only switched off by the app).
package com.github.mikephil.charting.components;

/**
 * Holds no label text, unlike the library's Description.
 */
public class Description extends ComponentBase {
}
