/*
 * A single callback giving the tapped view and an isScrolling flag, so the receiver decides from
 * them alone.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.view.View;

/**
 * Taps on the views of a list or page that its owner handles, told apart by the view's id.
 */
public interface ClickListener {

    void onViewClicked(View v, boolean isScrolling);
}
