/*
 * A single callback with the new enabled state and a string naming where the change was made.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

/**
 * The lock screen option was turned on or off; from is "LOCK_HOME" or "LOCK_SETTINGS", the place
 * where it was changed.
 */
public interface LockListener {

    void onLockScreenChanged(boolean enabled, String from);
}
