/*
 * A TextView that applies a thin sans-serif typeface once, at construction.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView in the thin system sans-serif face, used for the large temperature figure.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after super, so it replaces any typeface set from XML attributes. An unknown family
        // name in Typeface.create falls back to the default face.
        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
