/*
 * Empty marker interface that BaseActivity implements with no methods.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

public interface LoadingView {
}
