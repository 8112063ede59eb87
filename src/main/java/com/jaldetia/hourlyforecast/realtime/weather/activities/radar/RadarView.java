/*
 * The calls RadarPresenter makes on its view, plus the overlay-type selection callback that the
 * drop menu uses.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar;

import com.jaldetia.hourlyforecast.realtime.weather.base.MvpView;
import com.jaldetia.hourlyforecast.realtime.weather.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {

    void onSettingsLoaded(AppSettings settings);

    void showAddress(String address);
}
