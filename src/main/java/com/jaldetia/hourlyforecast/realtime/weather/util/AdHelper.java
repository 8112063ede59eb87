/*
 * Builds Google Mobile Ads banners and interstitials that start loading the moment they are made,
 * and places banners into layout containers. Every banner goes through createAdView, which sets
 * the size, unit id and listener, then loads with the one shared AdRequest. loadAd joins these
 * steps for a container: it makes a medium rectangle, swaps it into the container, and lets the
 * listener show or hide the container by result. loadAd does nothing while
 * FeatureFlags.IS_NETWORK_CHECK_ENABLED is false.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;

/**
 * Places banners and interstitials through the Google Mobile Ads API. Each ad starts loading as
 * soon as it is made; its listener tells the caller when it has loaded or failed.
 */
public class AdHelper {

    // Banner of the weather news card (Google's public test banner id)
    private static final String WEATHER_NEWS_BANNER_ID = "ca-app-pub-3940256099942544/6300978111";

    /**
     * One empty request, built once and reused by every ad this class loads.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        // The listener is set before loading starts, so even a quick load or failure reaches it.
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    public static AdView createBanner(Context context, String adUnitId, AdListener listener) {
        // AdSize.BANNER is 320x50 dp.
        return createAdView(context, AdSize.BANNER, adUnitId, listener);
    }

    public static AdView createMediumBanner(Context context, String adUnitId, AdListener listener) {
        return createAdView(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    // The news card makes 103 dp of room for this banner
    public static AdView createWeatherNewsBanner(Context context, AdListener listener) {
        // LARGE_BANNER is 320x100 dp, so its 100 dp height fits within the card's 103 dp.
        return createAdView(context, AdSize.LARGE_BANNER, WEATHER_NEWS_BANNER_ID, listener);
    }

    /**
     * Moves the banner into the container, in place of whatever the container held. A banner that
     * was never made (null) leaves the container as it is.
     */
    public static void attachBanner(ViewGroup container, AdView banner) {
        if (banner == null) {
            return;
        }
        // A view can have only one parent, and addView throws IllegalStateException for a view
        // that still has one. Detaching first lets a banner move between containers.
        if (banner.getParent() != null) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        // Empties the container so the banner ends up as its only child.
        container.removeAllViews();
        container.addView(banner);
    }

    /**
     * Loads the ad of one ad place into the container. The container shows once the ad has loaded
     * and hides when it fails.
     */
    public static void loadAd(final ViewGroup container, String adUnitId) {
        // With the flag off, no ad is made and the container keeps the visibility its layout gave
        // it.
        if (!FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            return;
        }
        // The container's visibility changes only in these callbacks, so it stays as the layout
        // set it until the ad loads or fails.
        AdView adView = createMediumBanner(container.getContext(), adUnitId, new AdListener() {
            @Override
            public void onAdLoaded() {
                container.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                container.setVisibility(View.GONE);
            }
        });
        attachBanner(container, adView);
    }

    private static AdView createAdView(Context context, AdSize adSize, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }
}
