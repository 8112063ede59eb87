/*
 * Holds a temperature unit code and a wind speed unit code, which default to "C" and "Kmh".
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
