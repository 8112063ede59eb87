/*
 * A callback for a chosen radar overlay type; RadarActivity receives it through RadarView.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar;

import com.jaldetia.hourlyforecast.realtime.weather.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);

}
