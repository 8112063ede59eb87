/*
 * Four argument-less callbacks, two for unit changes and two for showing or hiding a loading
 * state, each ignorable.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather.listener.permission;

/**
 * Listener of AdHolder.DistanceUnitRegistry: the distance and measurement units changed. Also the
 * loading indicator of a screen. Every callback is an empty default.
 */
public interface PermissionListener {

    default void onUnitsChanged() {
    }

    default void refreshDistanceToggle() {
    }

    default void showLoading() {
    }

    default void hideLoading() {
    }
}
