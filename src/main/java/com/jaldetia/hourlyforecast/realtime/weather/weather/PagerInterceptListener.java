/*
 * Two callbacks with no arguments and no return value, so the receiver acts on each one directly.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

/**
 * The lock screen's unlock bar: a finished slide dismisses the lock screen, and a touch on the
 * bar keeps the pager from taking the gesture.
 */
public interface PagerInterceptListener {

    void dismissLockScreen();

    void disallowPagerIntercept();
}
