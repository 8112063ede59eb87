/*
 * Defines a single event constant for a change in weather news status.
 */
package com.jaldetia.hourlyforecast.realtime.weather.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
