/*
 * Marker interface with no methods, typed by an MvpView; BasePresenter implements it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

public interface Presenter<V extends MvpView> {

}
