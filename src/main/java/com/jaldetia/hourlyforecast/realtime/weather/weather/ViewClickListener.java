/*
 * Forwards every View click unchanged to the abstract onViewClick, doing nothing before or after
 * it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import android.view.View;

/**
 * Click listener whose subclasses handle the click in onViewClick.
 */
public abstract class ViewClickListener implements View.OnClickListener {

    public abstract void onViewClick(View v);

    @Override
    public void onClick(View v) {
        onViewClick(v);
    }
}
