/*
 * A single callback giving the touched view and its position in the list.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.view.View;

/**
 * A touch that starts on a list item, so the owner can keep its pager from taking the swipe.
 */
public interface TouchListener {

    void onItemTouch(View v, int position);
}
