/*
 * Callbacks with empty bodies and no arguments, so a listener learns only that an event happened
 * and must fetch any new data itself.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

/**
 * Weather screen events. Every callback is an empty default, so an implementer overrides only the
 * events it handles. WeatherController calls updateCurrentTime once a minute.
 */
public interface WeatherListener {

    default void onDataChanged() {
    }

    default void onLocationChanged() {
    }

    default void updateCurrentTime() {
    }
}
