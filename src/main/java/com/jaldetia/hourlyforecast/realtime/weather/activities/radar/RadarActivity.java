/*
 * Shows a radar map page in a WebView for the place given in the launching Intent, with a header
 * for the address and overlay type, a drop-down menu for picking the overlay, and a banner ad
 * below. onCreate reads the stored overlay type and the Intent extras, starts the presenter,
 * requests the ad, then builds the page URL and loads it. The presenter calls back into
 * showAddress to fill the header. Later overlay and location changes do not reload the page; they
 * run JavaScript in it through "javascript:" URLs. WebViewClient callbacks swap a progress panel
 * and the map, guarded by pageLoaded and a 90-second timeout posted on one lazily created Handler.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.ads.AdListener;
import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.activities.radar.dropmenu.RadarDropMenuView;
import com.jaldetia.hourlyforecast.realtime.weather.base.BaseActivity;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.AppSettings;
import com.jaldetia.hourlyforecast.realtime.weather.models.radar.RadarType;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.radar.RadarOverlayUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    /**
     * View fields are package-private so RadarActivity_ViewBinding, in the same package, can
     * assign them and later null them in unbind.
     */
    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    /**
     * Built again on each showDropMenu; hideDropMenu removes it from the frame.
     */
    private RadarDropMenuView dropMenuView;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;
    private RadarPresenter presenter;
    private Context context;
    /**
     * Tracks whether the menu is shown; toggleDropMenu flips it, and onRadarTypeSelected clears it
     * when a choice closes the menu.
     */
    private boolean dropMenuOpen = false;
    private boolean pageLoaded = false;
    private String addressName;
    /**
     * Stays 0, 0 when the Intent has no ADDRESS_NAME; setLocation overwrites both, so onReload
     * reuses the latest point.
     */
    private double lat = 0, lng = 0;
    /**
     * Only a default until onCreate replaces it with the stored radar type, before setupWebView
     * builds the URL from it.
     */
    private String overlayType = RadarOverlayUtils.DEFAULT_TYPE;
    /**
     * Created on first use in startLoadTimeout or onPageFinished. It is shared by the load timeout
     * and the progress-to-map swap, so removeCallbacks on it cancels a pending timeout.
     */
    private Handler handler;
    // Stops a page load that takes too long and hides the progress view
    Runnable loadTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);
        context = this;
        overlayType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        presenter = new RadarPresenter(context, addressName, lat, lng);
        presenter.setView(this);
        presenter.start();
        initAds();
        setupWebView();
        tvTypeRadar.setText(RadarOverlayUtils.getTitle(context, overlayType));
    }

    @Override
    protected void onDestroy() {
        try {
            webViewRadar.stopLoading();
            presenter.detachView();
            // The pending load timeout goes with the screen, and the WebView is released.
            if (handler != null) handler.removeCallbacks(loadTimeoutRunnable);
            webViewRadar.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    void onBack() {
        onBackPressed();
    }

    /**
     * Re-centres the map on the stored point and re-applies the current overlay by script; the
     * page itself is not reloaded.
     */
    void onReload() {
        setLocation(lat, lng);
    }

    void onShowGift() {
    }

    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    //region Setup
    private void readIntentExtras() {
        // With no extras or no ADDRESS_NAME, addressName stays null and lat, lng stay 0. The
        // presenter then gets a null address and shows none.
        final Bundle extras = getIntent().getExtras();
        if (extras == null || !extras.containsKey("ADDRESS_NAME"))
            return;
        addressName = getIntent().getStringExtra("ADDRESS_NAME");
        // The coordinates are read only when the name key is present; a missing coordinate key
        // yields 0.
        lat = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
        lng = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
    }

    public void initAds() {
        btnRadarGift.setVisibility(View.GONE);
        // Starts the banner chain with the first of three ids; loadBannerAd moves on to the other
        // two on failure.
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWebView() {
        String map = "https://radar.weather-maps.example/en/radar-mobile";
        // Coordinates are appended as Java doubles, so lat 21.0 and lng 105.8 become
        // "?lat=21.0&lng=105.8", followed by the overlay key and any extra parameters
        // RadarOverlayUtils adds for that type.
        final String url = map + "?lat=" + lat + "&lng=" + lng + "&overlay=" + RadarOverlayUtils.getOverlayKey(overlayType) + RadarOverlayUtils.getUrlParams(getContext(), overlayType);
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        // A failure here only prints the trace, so setup still goes on to install both clients.
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @SuppressLint("DefaultLocale")
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // "%%" is a literal percent sign, so 42 becomes "42%".
                    String progress = String.format("%d%%", newProgress);
                    tvProgress.setText(progress);
                } catch (Exception e) {
                }
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // A finish can arrive before any start has created the handler. The pending
                    // timeout is cancelled because the page did finish.
                    if (handler == null) {
                        handler = new Handler();
                    }
                    handler.removeCallbacks(loadTimeoutRunnable);
                } catch (Exception e) {

                }
                // pageLoaded is cleared at each page start, so each finished load swaps the
                // progress view for the map once.
                if (!pageLoaded) {
                    pageLoaded = true;
                    // The zero delay queues the swap to run after this callback returns. The
                    // rlProgress check skips it once the binding has been cleared.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each page start hides the map, shows progress and restarts the timeout. The
                // next finished load shows the map again.
                pageLoaded = false;
                // INVISIBLE keeps the WebView's layout space, unlike GONE, so the map does not
                // shift when it reappears.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                startLoadTimeout();

            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                DebugLog.loge("");

            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    void changeLayer(String type) {
        // Loading a "javascript:" URL runs the snippet in the page that is already loaded, so the
        // overlay changes without a reload; the overlay's metric is then set to match.
        String jsCode = "W.store.set('overlay', '" + RadarOverlayUtils.getOverlayKey(type) + "')";
        webViewRadar.loadUrl("javascript:" + jsCode);
        DebugLog.loge("changeLayer\n" + jsCode);
        changeMetric(type);
    }

    void changeMetric(String type) {
        String metric = RadarOverlayUtils.getMetric(getContext(), type);
        // An empty metric means the type needs no metric call, so no second script runs.
        if (metric.isEmpty()) {
            return;
        }
        // For an overlay key k and metric m, this builds "W.overlays.k.setMetric('m')".
        String jsCode = "W.overlays." + (RadarOverlayUtils.getOverlayKey(type)) + ".setMetric('" + metric + "')";
        webViewRadar.loadUrl("javascript:" + jsCode);
        DebugLog.loge("changeMetric:\n" + jsCode);
    }

    public void setLocation(double lat, double lng) {
        // The coordinates are stored before the script runs, so they are kept even if the WebView
        // call throws; the exception is printed and swallowed.
        try {
            this.lat = lat;
            this.lng = lng;
            String jsCode = "W.maps.setView([" + lat + "," + lng + "])";
            webViewRadar.loadUrl("javascript:" + jsCode);
            // Moving the view is followed by re-applying the current overlay and its metric.
            changeLayer(overlayType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        overlayType = radarType.type;
        changeLayer(overlayType);
    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {
    }

    @Override
    public void showAddress(String address) {
        tvAddressRadar.setText(address);
        tvTypeRadar.setText(RadarOverlayUtils.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    private void hideDropMenu() {
        // Removing the menu view means the next showDropMenu adds a fresh one instead of stacking
        // a second one.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            dropMenuView = new RadarDropMenuView(getContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void startLoadTimeout() {
        // Removing before posting leaves only one pending timeout, so a new page start restarts
        // the 90000 ms countdown instead of adding another.
        if (handler == null)
            handler = new Handler();
        handler.removeCallbacks(loadTimeoutRunnable);
        handler.postDelayed(loadTimeoutRunnable, 90000); // 90 seconds
    }

    private void toggleDropMenu() {
        // Opening is refused with a toast when there is no network; closing is always allowed.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context,
                    context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Counts failed banner attempts in the current chain; it is reset to 0 on a load or after the
     * third failure.
     */
    int adRetryCount = 0;

    private void loadBannerAd(String adId) {
        // Nothing is requested unless this feature flag is true. The banner container is kept in
        // the static AdHolder.bannerContainer and replaced on each attempt.
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            AdHolder.bannerContainer = AdHelper.createBanner(getContext(), adId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.bannerContainer != null)
                        AdHolder.bannerContainer.setVisibility(View.GONE);
                    DebugLog.loge(
                            "\n---\nadsId: " + adId + "\ntryToReloadBannerAdsradar: " + adRetryCount + "\n---");
                    // Retry up to two times with the fallback banner ids
                    if (adRetryCount < 2) {
                        // The failed container is detached from its parent before the static
                        // reference is replaced by the next attempt.
                        if (AdHolder.bannerContainer != null && AdHolder.bannerContainer.getParent() != null) {
                            ViewGroup parentViewGroup = (ViewGroup) AdHolder.bannerContainer.getParent();
                            parentViewGroup.removeView(AdHolder.bannerContainer);
                        }
                        adRetryCount++;
                        if (adRetryCount == 1) {
                            loadBannerAd(getString(R.string.banner_radar_retry_1));
                        } else if (adRetryCount == 2) {
                            loadBannerAd(getString(R.string.banner_radar_retry_2));
                        }
                    } else {
                        adRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adRetryCount = 0;
                    if (AdHolder.bannerContainer != null)
                        AdHolder.bannerContainer.setVisibility(View.VISIBLE);
                    // The container is attached to the ad row only once an ad has loaded.
                    AdHelper.attachBanner(llAdsRadar, AdHolder.bannerContainer);
                }
            });
        }
    }
    //endregion
}
