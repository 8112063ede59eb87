/*
 * Callback that receives the RadarType the user picks.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar.dropmenu;

import com.jaldetia.hourlyforecast.realtime.weather.models.radar.RadarType;

public interface RadarTypeListener {

    void onRadarTypeSelected(RadarType radarType);
}
