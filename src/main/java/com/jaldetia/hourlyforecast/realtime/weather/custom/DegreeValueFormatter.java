package com.jaldetia.hourlyforecast.realtime.weather.custom;

import android.content.Context;
import android.os.Build;

import c.d.a.a.d.i;
import c.d.a.a.e.f_2;
import c.d.a.a.j.j;

public class DegreeValueFormatter implements f_2 {
    public DegreeValueFormatter(Context context) {
    }

    @Override
    public String a(float value, i entry, int dataSetIndex, j viewPortHandler) {
        StringBuilder sb = new StringBuilder();
        // Rounds to the nearest int with halves going up, so 23.5 gives 24 and -2.5 gives -2.
        sb.append(Math.round(value));

        // Modifier letter small o, shown as a degree sign
        if (Build.VERSION.SDK_INT >= 21) {
            sb.append("\u1d52");
        }

        return sb.toString().trim();
    }
}
