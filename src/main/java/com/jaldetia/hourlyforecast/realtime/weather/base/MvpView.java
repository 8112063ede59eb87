/*
 * Empty marker interface that bounds the view type of presenters.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

public interface MvpView {

}
