/*
 * Checks and requests runtime permissions through one shared instance.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    // MainActivity.onRequestPermissionsResult handles this request code.
    private static final int REQUEST_PHONE_STATE = 1010;

    /**
     * Made lazily on first use and not synchronized. The instance holds no state, so any instance
     * behaves the same.
     */
    private static PermissionHelper instance;

    public static PermissionHelper getInstance() {
        if (instance == null) {
            instance = new PermissionHelper();
        }
        return instance;
    }

    public boolean hasPhoneStatePermission(Context context) {
        // Compares against PERMISSION_GRANTED, so a denied or not-yet-asked permission both give
        // false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * context must be an Activity.
     */
    public void requestPhoneStatePermission(Context context) {
        // The cast throws ClassCastException for a Context that is not an Activity. The dialog's
        // answer comes back asynchronously, with code 1010.
        ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
    }

    public boolean hasLocationPermission(Context context) {
        // Both fine and coarse location must be granted. Coarse alone gives false.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
