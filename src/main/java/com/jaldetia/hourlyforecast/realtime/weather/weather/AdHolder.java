/*
 * Holds static values shared across the process: ad views, ad unit ids, a suppression flag, a
 * feedback address, the time-tick hook and three Registry instances. Screens register themselves
 * with a Registry. When a setting changes, notifyChanged or reset walks the live listeners, and
 * each Registry subclass casts them to its own listener interface and calls that interface's
 * methods in a fixed order. Registered objects of any other type are skipped without error.
 */
package com.jaldetia.hourlyforecast.realtime.weather.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.pager.PagerListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.permission.PermissionListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.result.ActivityResultListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide state: the loaded ads, the feedback address, the minute tick of the home clock and
 * the registries that pass settings changes to the screens. TemperatureUnitRegistry carries the
 * temperature unit (°F/°C), DistanceUnitRegistry the distance units and TimeFormatRegistry the
 * time format (12/24 h).
 */
public class AdHolder {

    public interface TimeTickListener {
        void onTimeTick();
    }

    /**
     * Screens registered here get the change callbacks of one setting. Listeners are held weakly;
     * each owner also unregisters when it is destroyed.
     */
    public abstract static class Registry {

        /**
         * Weak references let a listener be collected even if unregister is never called. Cleared
         * entries are removed by unregister and liveListeners. Every access synchronizes on this
         * list.
         */
        private final List<WeakReference<Object>> listeners = new ArrayList<>();

        public void register(Object listener) {
            synchronized (listeners) {
                for (WeakReference<Object> reference : listeners) {
                    // Comparison is by identity, so registering the same object twice keeps a
                    // single entry; equals is never used.
                    if (reference.get() == listener) {
                        return;
                    }
                }
                listeners.add(new WeakReference<>(listener));
            }
        }

        public void unregister(Object listener) {
            synchronized (listeners) {
                Iterator<WeakReference<Object>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    Object registered = iterator.next().get();
                    // Cleared references are also removed along the way, so any unregister call
                    // tidies the list.
                    if (registered == null || registered == listener) {
                        iterator.remove();
                    }
                }
            }
        }

        // The setting was changed by the user
        public void notifyChanged() {
            // Iterates over a copy, so callbacks run outside the lock and may register or
            // unregister without a ConcurrentModificationException.
            for (Object listener : liveListeners()) {
                onChanged(listener);
            }
        }

        // All settings were saved at once
        public void reset() {
            for (Object listener : liveListeners()) {
                onReset(listener);
            }
        }

        /**
         * Copies strong references under the lock and drops cleared ones. The copy keeps each
         * listener reachable until the dispatch ends.
         */
        private List<Object> liveListeners() {
            List<Object> live = new ArrayList<>();
            synchronized (listeners) {
                Iterator<WeakReference<Object>> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    Object listener = iterator.next().get();
                    if (listener == null) {
                        iterator.remove();
                    } else {
                        live.add(listener);
                    }
                }
            }
            return live;
        }

        abstract void onChanged(Object listener);

        /**
         * By default a reset behaves exactly like a change; only TemperatureUnitRegistry adds
         * further calls.
         */
        void onReset(Object listener) {
            onChanged(listener);
        }
    }

    public static final Registry TemperatureUnitRegistry = new Registry() {
        @Override
        void onChanged(Object listener) {
            // Only ActivityResultListener implementers react; an object of any other type is
            // ignored.
            if (listener instanceof ActivityResultListener) {
                ((ActivityResultListener) listener).onTemperatureUnitChanged();
                ((ActivityResultListener) listener).refreshTemperatureToggle();
            }
        }

        @Override
        void onReset(Object listener) {
            // Order on reset: the two change callbacks, then onSettingsChanged, then
            // onSessionReset.
            onChanged(listener);
            if (listener instanceof ActivityResultListener) {
                ((ActivityResultListener) listener).onSettingsChanged();
                ((ActivityResultListener) listener).onSessionReset();
            }
        }
    };

    public static final Registry DistanceUnitRegistry = new Registry() {
        @Override
        void onChanged(Object listener) {
            // This registry keeps the default onReset, so reset only repeats these two calls.
            if (listener instanceof PermissionListener) {
                ((PermissionListener) listener).onUnitsChanged();
                ((PermissionListener) listener).refreshDistanceToggle();
            }
        }
    };

    public static final Registry TimeFormatRegistry = new Registry() {
        @Override
        void onChanged(Object listener) {
            // Calls run in this order: onTimeFormatChanged, refreshTimeFormatToggle, then
            // updateTime.
            if (listener instanceof PagerListener) {
                ((PagerListener) listener).onTimeFormatChanged();
                ((PagerListener) listener).refreshTimeFormatToggle();
                ((PagerListener) listener).updateTime();
            }
        }
    };

    // Called by MainActivity on every ACTION_TIME_TICK
    public static final TimeTickListener timeTickListener = new TimeTickListener() {
        @Override
        public void onTimeTick() {
            // Forwards each tick to the static WeatherController.onTimeTick; the listener keeps no
            // state of its own.
            WeatherController.onTimeTick();
        }
    };

    /**
     * Static fields are null until assigned.
     */
    public static AdView mainBannerView;
    public static AdView pageBannerView;
    public static AdView dialogBannerView;
    public static AdView bannerContainer;
    public static InterstitialAd giftAd;

    // Ad unit ids of the two ad places on the home pages (Google's public test banner id)
    public static final String homeAdUnitId = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Both ad places use the same unit id.
     */
    public static final String secondAdUnitId = "ca-app-pub-3940256099942544/6300978111";

    /**
     * A static boolean, so it stays false until set.
     */
    public static boolean suppressAd;

    public static final String feedbackEmail = "feedback@weather-app.example";
}
