/*
 * Chart value formatter that rounds each value to a whole number. On API 21 and above it adds a
 * small letter o as a degree mark.
 */
package com.jaldetia.hourlyforecast.realtime.weather.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class DegreeValueFormatter implements IValueFormatter {
    public DegreeValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder sb = new StringBuilder();
        // Math.round on a float rounds half up, so 21.6 gives 22 and -3.5 gives -3.
        sb.append(Math.round(value));

        // Modifier letter small o, shown as a degree sign
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sb.append("\u1d52");
        }

        return sb.toString().trim();
    }
}
