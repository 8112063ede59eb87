/*
 * Six argument-less callbacks. A settings reset may reach one listener through several of them in
 * turn, so handlers that redo the same work should tolerate being called repeatedly.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather.listener.result;

/**
 * Listener of AdHolder.TemperatureUnitRegistry: the temperature unit
 * (°F/°C) changed, or all settings were saved at once (the registry's reset, which also brings
 * onSettingsChanged and onSessionReset). Every callback is an empty default.
 */
public interface ActivityResultListener {

    default void onTemperatureUnitChanged() {
    }

    default void refreshTemperatureToggle() {
    }

    default void onSettingsChanged() {
    }

    default void onSessionStart() {
    }

    default void onSessionEnd() {
    }

    default void onSessionReset() {
    }
}
