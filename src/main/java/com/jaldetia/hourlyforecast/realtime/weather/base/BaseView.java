/*
 * Empty marker interface extending MvpView, implemented by BaseActivity.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

public interface BaseView extends MvpView {
}
