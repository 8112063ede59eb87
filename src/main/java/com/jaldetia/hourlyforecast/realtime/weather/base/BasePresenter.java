/*
 * Keeps one view for a presenter: setView attaches it, and after detachView, getView returns null.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

public abstract class BasePresenter<V extends MvpView> implements Presenter<V> {

    private V view;

    public void setView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }



    public void detachView() {
        view = null;
    }
}
