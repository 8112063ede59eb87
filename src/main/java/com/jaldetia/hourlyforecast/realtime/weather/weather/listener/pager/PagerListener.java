/*
 * Four callbacks, none taking arguments, so a listener that learns the format changed must read
 * the new one itself.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather.listener.pager;

/**
 * Listener of AdHolder.TimeFormatRegistry: the time format (12/24 h) changed. Every callback is
 * an empty default.
 */
public interface PagerListener {

    default void onTimeFormatChanged() {
    }

    default void refreshTimeFormatToggle() {
    }

    default void updateTime() {
    }

    default void onPageChanged() {
    }
}
