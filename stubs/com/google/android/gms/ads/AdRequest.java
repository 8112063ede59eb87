// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (play-services-ads 19.x).
// No ad service is contacted, so a request carries no targeting.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
