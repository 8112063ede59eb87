/*
 * Controls the lock screen from system broadcasts. When the phone-state permission is held, it
 * copies the current call state into two flags. Then, on screen-on or boot, it starts the
 * LockScreen service only if WeatherUtils allows the lock screen, "KEY_LOCK_SCREEN" is switched
 * on, and no call is ringing or active. Every other case stops the lock screen.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.PermissionHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * Set while a call rings and cleared once it is answered or ends; without the permission both
     * flags keep their last values, false at first.
     */
    public volatile boolean isRinging = false;
    public volatile boolean isOffHook = false;
    private PreferenceHelper preferenceHelper;

    public LockScreenReceiver() {
        preferenceHelper = new PreferenceHelper();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // OFFHOOK also clears the ringing flag because an answered call no longer rings; IDLE
            // clears both.
            switch (telephonyManager.getCallState()) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge( "CALL_STATE_RINGING");
                    isRinging = true;
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    isOffHook = true;
                    isRinging = false;
                    break;

                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge( "CALL_STATE_IDLE");
                    isRinging = false;
                    isOffHook = false;
                    break;
            }
        }

        if (WeatherUtils.isLockScreenAllowed(context) && ((action.equals(Intent.ACTION_SCREEN_ON) || action.equals(Intent.ACTION_BOOT_COMPLETED))) && !isOffHook && !isRinging && preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent in = new Intent(context, LockScreen.class);
                // Stopping before starting means an instance that is already running is stopped
                // and started again, rather than only handed another start.
                context.stopService(in);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(in);
                // Only after boot is ServiceLockScreen started as well.
                if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                    context.startService(new Intent(context, ServiceLockScreen.class));
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            // Reached for any other action, while a call rings or is active, or when the setting
            // or WeatherUtils rules out the lock screen.
            WeatherUtils.stopLockScreen(context);
        }

    }
}
