/*
 * A single callback carrying the view, its position and whether the tap was long, so both tap
 * kinds share it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.view.View;

/**
 * Taps on the rows of a list, with the row's position.
 */
public interface ItemClickListener {

    void onItemClick(View v, int position, boolean isLongClick);
}
