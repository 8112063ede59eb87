/*
 * Frame layout base that stores its context and calls onViewAttached only when that context is
 * itself a BaseActivity; otherwise getBaseActivity returns null.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout implements LayoutView {

    private BaseActivity baseActivity;

    public BaseFrameLayout(Context context) {
        super(context);

        bindActivity(context);
    }

    private void bindActivity(Context context) {
        if (context instanceof BaseActivity) {
            baseActivity = (BaseActivity) context;
            baseActivity.onViewAttached();
        }
    }
    public BaseActivity getBaseActivity() {
        return baseActivity;
    }

}
