/*
 * Serializable set of time-format, temperature, distance, lock-screen and notification flags plus
 * three integer unit choices; pressure starts at 1 and the other two at 0.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
