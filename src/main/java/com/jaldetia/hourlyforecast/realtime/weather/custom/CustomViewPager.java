/*
 * A ViewPager whose swipe paging can be switched off. Exceptions thrown during page changes and
 * touch handling are caught here. While paging is off, both touch handlers return false, so no
 * swipe is handled, but setCurrentItem still changes pages from code.
 */
package com.jaldetia.hourlyforecast.realtime.weather.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

public class CustomViewPager extends ViewPager {

    /**
     * True by default, and only setPagingEnabled changes it.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception ex) {
            // A failure is logged and dropped, and the page stays where it was.
            DebugLog.loge(ex);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                // With no child views laid out there is nothing to swipe, so the event is not
                // claimed.
                if (getChildCount() == 0) {
                    return false;
                }
                // Passes the event to ViewPager when there is no adapter or the adapter has items.
                // An empty adapter, or an exception that was swallowed, falls through to return
                // false.
                if ((getAdapter() == null || getAdapter().getCount() != 0)) {
                    return super.onInterceptTouchEvent(event);
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pagingEnabled) {
            try {
                if (getChildCount() == 0) {
                    return false;
                }
                // Same rule as onInterceptTouchEvent: only a non-empty adapter or no adapter
                // reaches ViewPager.
                if ((getAdapter() == null || getAdapter().getCount() != 0)) {
                    return super.onTouchEvent(event);
                }
            } catch (Exception ignored) {
            }
        }

        return false;
    }
}
