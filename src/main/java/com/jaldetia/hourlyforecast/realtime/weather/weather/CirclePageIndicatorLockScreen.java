/*
 * Has only the two-argument constructor that layout inflation uses, passes both arguments
 * unchanged to CirclePageIndicator, and adds no behaviour.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of the lock screen's pager: the same indicator, one dot per page.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
