// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener (play-services-ads 19.x):
// the ad events the app overrides. Every event does nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
