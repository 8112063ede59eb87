/*
 * Reads system bar sizes from the Android framework's dimension resources, looked up by name at
 * run time.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;

/**
 * System bar sizes in pixels, 0 when the system defines none.
 */
public class DisplayUtils {

    private static int getSystemDimension(Context context, String name) {
        // getIdentifier returns 0 when the framework has no dimension with that name.
        int resourceId = context.getResources().getIdentifier(name, "dimen", "android");
        // A zero id means the bar size is unknown, and 0 pixels is returned instead of throwing.
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        return getSystemDimension(context, "status_bar_height");
    }

    public static int getNavigationBarHeight(Context context) {
        return getSystemDimension(context, "navigation_bar_height");
    }
}
