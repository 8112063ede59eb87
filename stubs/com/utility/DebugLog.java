// Stand-in for the app maker's private logging helper com.utility.DebugLog (no registry serves
// it): error and debug lines go to android.util.Log.
package com.utility;

import android.util.Log;

public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void loge(String message) {
        Log.e(TAG, message);
    }

    public static void loge(Exception e) {
        Log.e(TAG, e.getMessage(), e);
    }

    public static void logd(String message) {
        Log.d(TAG, message);
    }
}
