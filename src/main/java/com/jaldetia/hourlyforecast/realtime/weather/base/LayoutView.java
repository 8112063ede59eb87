/*
 * Empty marker interface extending BaseView, implemented by BaseFrameLayout.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

public interface LayoutView extends BaseView {
}
