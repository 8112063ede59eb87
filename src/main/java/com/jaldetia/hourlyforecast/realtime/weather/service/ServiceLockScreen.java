/*
 * Keeps a screen-on receiver registered exactly as long as the service lives. It registers the
 * receiver in onCreate and unregisters it in onDestroy, and it asks to be restarted when the
 * system kills it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Runs while the lock screen option is on. Screen-on is delivered only to receivers registered at
 * run time, so this service keeps a LockScreenReceiver registered for as long as it lives; the
 * receiver then shows the LockScreen overlay.
 */
public class ServiceLockScreen extends Service {

    private LockScreenReceiver lockScreenReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenReceiver = new LockScreenReceiver();
        // Registration needs a live Context, so it happens in onCreate and is undone in onDestroy.
        registerReceiver(lockScreenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarted by the system after being killed, so the receiver comes back with it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate. Without it, the destroyed service would leak
        // the receiver, and Android reports that leak.
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null means no client can bind. The service runs only as a started service.
        return null;
    }
}
