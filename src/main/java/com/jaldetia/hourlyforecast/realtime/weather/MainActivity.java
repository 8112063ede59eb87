/*
 * Runs the weather app's home screen. On creation it shows a splash while an open-app interstitial
 * loads, registers five broadcast receivers and builds a pager of saved places from a list that
 * always ends with one ad entry. A location comes from LocationService when permission and GPS
 * allow, or from an IP lookup through LocationFetcher whose reply arrives in onRequestSuccess or
 * onRequestError; both paths refill the shared addresses list in place, then rebuild or refresh
 * the pager and move it to the first place. Results from settings screens, the place list and the
 * radar return through request codes in onActivityResult, and back presses pop the fragment back
 * stack before the rate or exit dialogs.
 */
package com.jaldetia.hourlyforecast.realtime.weather;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateDialogState;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.lib.rate.RateHelper;
import com.jaldetia.hourlyforecast.realtime.weather.activities.BaseActivity;
import com.jaldetia.hourlyforecast.realtime.weather.activities.MyLocationActivity;
import com.jaldetia.hourlyforecast.realtime.weather.activities.radar.RadarActivity;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.custom.CustomViewPager;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.DetailFragment;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.HomeFragment;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.HomeFragment2;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.HourlyForecastFragment;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.NavigationDrawerFragment;
import com.jaldetia.hourlyforecast.realtime.weather.models.LocationNetwork;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.network.BaseApplication;
import com.jaldetia.hourlyforecast.realtime.weather.network.LocationFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.news.WeatherNewsSettings;
import com.jaldetia.hourlyforecast.realtime.weather.service.LocationService;
import com.jaldetia.hourlyforecast.realtime.weather.service.NotificationService;
import com.jaldetia.hourlyforecast.realtime.weather.service.ServiceLockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.AppLinks;
import com.jaldetia.hourlyforecast.realtime.weather.util.DisplayUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.GeoPlaceStore;
import com.jaldetia.hourlyforecast.realtime.weather.util.PermissionHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.CirclePageIndicator;
import com.jaldetia.hourlyforecast.realtime.weather.weather.LockListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ViewClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.customview.PageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends BaseActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, LockListener {

    /**
     * Static so other code can read it without an instance; it is set true at the end of onCreate
     * and false in onStop.
     */
    public static boolean isActive = false;
    /**
     * Milliseconds after which the splash view is hidden. The splash timer runs for this value
     * plus 5000 ms in non-debug builds, so with 2000 it runs 7000 ms but hides the splash at 2000
     * ms.
     */
    private static int adTimeoutMillis = 2000;
    /**
     * Static and assigned in initViews; unlockReceiver and updateAutoChangeBg test it for null
     * before use.
     */
    public static NavigationDrawerFragment navigationDrawerFragment;
    /**
     * These three fragment references are the ones refreshFragments updates once the main banner
     * has loaded; each may be null.
     */
    public HomeFragment2 contentFragment;
    public DetailFragment detailFragment;
    private Toolbar toolbar;
    /**
     * Shared list behind the pager. It is never reassigned: every reload clears and refills it and
     * then calls addAdEntry, so the ad entry stays last. setupPager passes this same object to the
     * adapter and to PageChangeListener.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private AddressPagerAdapter pagerAdapter;
    /**
     * Last text given to setTitle; onBack and onNavigationClicked put it back when the back stack
     * returns to the root.
     */
    private String subtitle;
    public HourlyForecastFragment extraFragment;
    private ConnectivityManager connectivityManager;
    public static MainActivity instance;
    private CustomViewPager pager;
    private ImageView autoChangeBgImage, homeImage, locationImage, lockImage, giftImage;
    private RelativeLayout optionHomeLayout;
    private LinearLayout locationLayout, titleLayout, lockHomeLayout;
    /**
     * locationRequested marks a user-started location request. The location button sets it, and so
     * the success path moves the pager to the first place; it is cleared on success, on cancelling
     * the low-accuracy dialog and on a denied permission. firstSettingsShown mirrors the
     * KEY_FIRT_SETTINGS preference and lets the GPS settings dialog open at most once at start-up.
     */
    private boolean currentLocationEnabled, lockScreenEnabled = false, locationRequested = false, firstSettingsShown = false;
    public static volatile boolean restartRequested = false;
    private TextView titleView, lockTextView;
    /**
     * Cleared in onDestroy; the IP-lookup callbacks return at once when it is false, so they do
     * not touch dialogs or views of a destroyed activity.
     */
    public volatile boolean isVisible = true;
    private PageChangeListener pageChangeListener;
    private ProgressDialog progressDialog;
    private CirclePageIndicator indicator;
    private AlertDialog networkDialog;
    Handler titleHandler;
    /**
     * Posted by showTitle three seconds after a title change. It switches the title from end
     * ellipsis to a marquee, and a repeat limit of -1 makes the marquee scroll without end.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };
    /**
     * closeHandler and closeAppRunnable poll every 100 ms after the rate dialog has been shown.
     * Once RateDialogState reports closed, the state flag is reset to false for the next time, the
     * handler and runnable are released and the activity finishes.
     */
    private Handler closeHandler = new Handler();
    private Runnable closeAppRunnable = new Runnable() {
        @Override
        public void run() {
            if (RateDialogState.isClosed()) {
                RateDialogState.setClosed(false);
                closeHandler.removeCallbacks(closeAppRunnable);
                closeAppRunnable = null;
                closeHandler = null;
                finish();
            } else {
                closeHandler.postDelayed(this, 100L);
            }
        }
    };
    /**
     * Filled from the launch intent. While hasWidget is true, every pager rebuild moves to the
     * page whose formatted address matches widgetLocation; pressing the location button clears
     * hasWidget so the user's own choice wins.
     */
    private String widgetLocation;
    private boolean hasWidget;
    /**
     * Set through setLockListener and told about every lock-screen toggle made from this screen.
     */
    private LockListener listener;
    private boolean onlineAtCreate = false;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Each ad type tries up to three ad unit ids (retry 0, 1 and 2). Its counter counts the
     * failures, goes back to 0 on a successful load and also goes back to 0 after the third
     * failure, when retrying stops.
     */
    private int bannerRetryCount = 0;
    private int pageBannerRetryCount = 0;
    private int dialogBannerRetryCount = 0;
    private LocationFetcher ipLocationRequester;
    private int openAdRetryCount = 0;
    /**
     * Time of the last full page reload done in onResume; 0 means the activity has not resumed
     * yet.
     */
    private long lastResumeTime = 0L;
    /**
     * Counts calls that reached a loaded interstitial; the ad is shown only when the count is 0 or
     * a multiple of 3.
     */
    private int interstitialShowCount = 0;

    /**
     * Reloads the places from ApplicationModules whenever the location-service broadcast arrives,
     * closes any progress dialog and rebuilds the pager if none exists yet, or else refreshes it.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dismissProgressDialog();
            List<Address> realTimeAddresses = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(realTimeAddresses);
            // The list was just refilled from storage, so the ad entry has to be put back at the
            // end.
            addAdEntry(addresses);
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.refreshAll();
            }
            // Jumps to the first address after an explicit request, or when the pager still rests
            // on page 0 (it held only the ad entry before the first place came). locationRequested
            // is not cleared here; onRequestSuccess clears it.
            if (pager != null && addresses.size() >= 2 && (locationRequested || pager.getCurrentItem() == 0)) {
                pager.setCurrentItem(1);
            }
            // refreshAll gave every page a new fragment; the page on screen loads its place.
            pagerAdapter.updateFragmentData(pager.getCurrentItem());
        }
    };
    /**
     * Only sets a flag. The restart it asks for happens later in onRestoreInstanceState.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            restartRequested = true;
        }
    };

    /**
     * Set when connectivity changes while the app is in the background; onResume then calls
     * refreshLocation and the flag is cleared once that runs online.
     */
    boolean needsLocationRefresh = false;

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registering for CONNECTIVITY_ACTION delivers the current sticky broadcast at once;
            // skipping it stops onCreate's registration from starting a location reload.
            if (isInitialStickyBroadcast()) {
                return;
            }

            // If the availability check throws, the network is treated as unavailable.
            boolean networkAvailable = false;
            try {
                networkAvailable = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }

            try {
                // In the background no dialog or request is started; the work is deferred to
                // onResume through needsLocationRefresh.
                if (!BaseApplication.isInForeground()) {
                    needsLocationRefresh = true;
                    return;
                }

                if (networkAvailable) {
                    needsLocationRefresh = false;
                    if (networkDialog != null && networkDialog.isShowing()) {
                        networkDialog.dismiss();
                    }


                    boolean currentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // When current location is enabled but no current address is stored yet, an IP
                    // lookup with a progress dialog is started; otherwise the pager is rebuilt
                    // from the stored places.
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocation) {
                        requestIpLocation(true);
                    } else {
                        setAddresses(new ArrayList<>(ApplicationModules.getAddressList(getContext())));
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Makes the home lock icon match the KEY_LOCK_SCREEN preference after the lock state changes
     * elsewhere, then calls the drawer fragment's onResume directly so it reads its state again.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean lockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context);
            if (lockScreen) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (navigationDrawerFragment != null) {
                navigationDrawerFragment.onResume();
            }
        }
    };

    /**
     * ACTION_TIME_TICK arrives once a minute and is passed on to AdHolder.timeTickListener.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AdHolder.timeTickListener.onTimeTick();
        }
    };

    /**
     * Finds the views, reads the widget extras and wires every toolbar and home button. Building
     * the pager is posted with a zero delay, so it runs after the current main-thread message,
     * that is after onCreate has returned.
     */
    private void initViews() {
        boolean currentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        pager = findViewById(R.id.pager);
        indicator = findViewById(R.id.indicatorHome);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndLocation();
                setupPager();
                if (hasWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);
        locationLayout = findViewById(R.id.llLocation);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        View navView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = findViewById(R.id.rl_option_home);
        titleLayout = findViewById(R.id.llTitleToolbar);
        homeImage = findViewById(R.id.ivHome);
        locationImage = findViewById(R.id.ivLocation);
        giftImage = findViewById(R.id.iv_gift_home);
        lockImage = findViewById(R.id.iv_lock_home);
        lockHomeLayout = findViewById(R.id.ll_lock_home);
        lockTextView = findViewById(R.id.tv_lock_home);
        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);
        toolbar = findViewById(R.id.toolbar);
        autoChangeBgImage = findViewById(R.id.auto_change_bg);
        // pagerAdapter is still null at this point, so this call only sets the icon and the
        // background colour.
        updateAutoChangeBg();
        // The auto-background preference defaults to true; a click flips it and refreshes the icon
        // and the background.
        autoChangeBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (preferenceHelper.getBooleanSPR("key_auto_change_bg", MainActivity.this, true)) {
                    disableAutoChangeBg();
                } else {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateAutoChangeBg();
                }
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = toolbar.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftImage.setVisibility(View.GONE);
        navigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawerFragment.setLockScreenListener(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // The drawer is made 80% of the screen width; on a 1080 px wide screen that is 1080 * 8 /
        // 10 = 864 px.
        navView.getLayoutParams().width = width * 8 / 10;
        if (currentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        navigationDrawerFragment.setUp(R.id.navigation_drawer, drawer, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        // The pager is made non-clickable while the drawer is open so taps do not reach the pages
        // behind it.
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationClicked();
            }
        });
        // Ignored while the drawer is open. Otherwise it opens the place list with request code
        // 110 and locks the drawer closed; onActivityResult unlocks it when no detail screen is on
        // the back stack.
        titleLayout.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
            }
        });

        // Checks in turn network, location permission and GPS, and starts a GPS-based request only
        // when all three hold; otherwise it shows the network dialog, asks for permission or
        // offers the GPS settings. locationRequested is set first so the result moves the pager to
        // the first place.
        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hasWidget = false;
                locationRequested = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    boolean locationPermissionGranted = RuntimePermissions.checkAccessLocationPermission(getContext());
                    if (locationPermissionGranted) {
                        boolean gpsEnabled = isGpsEnabled();
                        if (gpsEnabled) {
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            requestLocation();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNetworkDialog();
                }
            }
        });
        // When offline, the Wi-Fi settings open with request code 115, and onActivityResult
        // reloads the location once back.
        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WeatherUtils.isNetworkAvailable(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });
        // The lock button is hidden here, but its click handler stays wired.
        lockHomeLayout.setVisibility(View.GONE);
        lockHomeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is read again on every click because the lock state can change
                // from the drawer or the unlock broadcast.
                lockScreenEnabled = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AdHolder.suppressAd = false;

                // Turning the lock screen on needs the overlay permission; onActivityResult
                // repeats these same enable steps for request code 1102.
                if (!lockScreenEnabled) {
                    if (WeatherUtils.hasOverlayPermission(MainActivity.this)) {
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        listener.onLockScreenChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(),
                                R.string.msg_lock_screen_on,
                                Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showLockScreenOffDialog();
                }
            }
        });

    }


    /**
     * Calling run() rather than start() runs these loads one after another on the calling thread.
     * Each banner loader keeps its view in AdHolder and retries with further ad unit ids on
     * failure.
     */
    private void loadBannerAds() {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                new Thread(() -> {
                    loadBannerMainAd(getString(R.string.banner_id_main_retry_0));
                    loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_0));
                    loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_0));
                    loadInterstitialGiftAd(getString(R.string.interstitial_gift_retry0));
                    loadInterstitialAd();
                }).run();
            }
        }
    }

    private InterstitialAd interstitialAd;

    /**
     * Creates the full-screen interstitial with the test unit id when IS_PREMIUM is set, or with
     * the full-screen unit id otherwise. It starts loading at once, and loads again after each
     * close so showInterstitialAd finds a ready ad.
     */
    private void loadInterstitialAd() {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                interstitialAd = new InterstitialAd(this);
                if (FeatureFlags.IS_PREMIUM) {
                    interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
                } else {
                    interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
                }
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        try {
                            interstitialAd.loadAd(AdHelper.adRequest);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                    }
                });
                interstitialAd.loadAd(AdHelper.adRequest);
            }

        }
    }

    /**
     * Replaces any earlier adapter with a new one over the shared list. The offscreen limit keeps
     * up to four pages on each side alive. The indicator radius of 5 dp becomes 15 px at density
     * 3. With at least two entries (one place plus the ad) it selects page 1, the first place.
     * Exceptions are swallowed, so a failed build leaves the old state.
     */
    private void setupPager() {
        try {
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            pager.setOffscreenPageLimit(4);
            indicator.setViewPager(pager);
            indicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addresses);
            indicator.setOnPageChangeListener(pageChangeListener);
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
        } catch (Exception e) {
        }
    }

    /**
     * When the open ad is shown, showingInterstitial makes its onAdClosed run refreshAfterAdClosed
     * later. Otherwise that work runs now and the loading view is hidden. The splash is hidden in
     * both cases.
     */
    private void showOpenAdOrHide() {
        if (!adsDisabled && openAppAd != null && openAppAd.isLoaded()) {
            showingInterstitial = true;
            openAppAd.show();
        } else {
            refreshAfterAdClosed();
            loadingView.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Called when the main banner loads so each existing fragment can pick it up; fragments not
     * yet created are skipped.
     */
    private void refreshFragments() {
        if (detailFragment != null) {
            detailFragment.refresh();
        }
        if (contentFragment != null) {
            contentFragment.refresh();
        }
        if (extraFragment != null) {
            extraFragment.setupBanner();
        }
    }

    /**
     * The deferred form of the connectivity receiver's online branch. It does nothing but hide the
     * progress dialog when offline, and it clears needsLocationRefresh only after an online run.
     */
    private void refreshLocation() {
        boolean networkAvailable = false;
        try {
            networkAvailable = WeatherUtils.isNetworkAvailable(this);
        } catch (Exception e) {
        }
        if (!networkAvailable) {
            dismissProgressDialog();
            return;
        }

        if (networkDialog != null && networkDialog.isShowing()) {
            networkDialog.dismiss();
        }
        boolean currentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (ApplicationModules.getCurrentAddress(getContext()) == null && currentLocation) {
            requestIpLocation(true);
        } else {
            setAddresses(new ArrayList<>(ApplicationModules.getAddressList(getContext())));
        }
        needsLocationRefresh = false;
    }

    /**
     * Counts refusals of the news overlay-permission dialog; once the count reaches 2,
     * showNewsPermissionDialog turns news off instead of asking again.
     */
    private void incrementOverlayCancelCount() {
        int count = SharedPreference.getInt(this, "com.jaldetia.hourlyforecast.realtime.weatherCOUNT_CANCEL_OVERLAY_PERMISSION", 0).intValue() + 1;
        SharedPreference.setInt(this, "com.jaldetia.hourlyforecast.realtime.weatherCOUNT_CANCEL_OVERLAY_PERMISSION", count);
    }

    /**
     * Loads the stored places at start-up. When online with current location on, it skips the IP
     * lookup if the stored current address already has coordinates. When offline it shows the
     * network dialog.
     */
    private void loadAddressesAndLocation() {
        List<Address> loadedAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(loadedAddresses);
        addAdEntry(addresses);
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (onlineAtCreate && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress != null && currentAddress.getGeometry() != null) {
                return;
            }
            requestIpLocation(true);
        } else if (!onlineAtCreate) {
            showNetworkDialog();
        }
    }

    /**
     * Reloads after the place list has been edited. A first entry marked as the current address
     * but lacking coordinates starts an IP lookup, and the location button's visibility follows
     * the preference.
     */
    private void reloadAddresses() {
        final List<Address> newAddresses = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(newAddresses);
        addAdEntry(addresses);
        if (!addresses.isEmpty()
                && addresses.get(0).isCurrentAddress
                && addresses.get(0).getGeometry() == null) {
            requestIpLocation(true);
        }
        if (preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true once the dialog has been cancelled twice or more; showNewsPermissionDialog uses
     * it to stop asking.
     */
    private boolean shouldShowOverlayPermission() {
        int countCancel = SharedPreference.getInt(this, "com.jaldetia.hourlyforecast.realtime.weatherCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return countCancel >= 2;
    }

    /**
     * Settings opens the location settings with request code 116, which onActivityResult follows
     * up. Cancel falls back to an IP lookup for a user-started request, or else still enqueues
     * LocationService. The dialog cannot be dismissed without a choice.
     */
    private void showGpsSettingsDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (locationRequested) {
                    requestIpLocation(true);
                } else {
                    LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, MainActivity.this);
        updateAutoChangeBg();
    }

    /**
     * Shown by requestLocation when GPS is on but location mode is not high accuracy. Cancel drops
     * the pending request and its progress dialog; Settings reuses request code 116.
     */
    private void showLowAccuracyDialog() {
        try {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
            dialog.content(R.string.lbl_alert_gps_low_accuracy_mode);
            dialog.cancelable(false);
            dialog.negativeText(R.string.button_cancel);
            dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    locationRequested = false;
                    dismissProgressDialog();
                }
            });
            dialog.positiveText(R.string.settings);
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 116);
                }
            });
            dialog.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the shared dialog banner to the exit dialog. The checkbox stores EXIT_APP_SEL right
     * away, and onBack reads it to finish without asking. Yes closes the dialog and finishes 150
     * ms later.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);
        View content = getLayoutInflater().inflate(R.layout.dialog_exit_app_2, null);

        LinearLayout adsContainer = content.findViewById(R.id.ll_ads_container_exit);
        AdHelper.attachBanner(adsContainer, AdHolder.dialogBannerView);

        CheckBox neverShowAgain = content.findViewById(R.id.cb_never_show_again);
        neverShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences prefs = getSharedPreferences("com.jaldetia.hourlyforecast.realtime.weather.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("EXIT_APP_SEL", isChecked);
                edit.apply();
            }
        });

        builder.setView(content);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitDialog.dismiss();
                finishAfterDelay();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        exitDialog = builder.create();
        exitDialog.show();
    }

    /**
     * The counter rises on every call that finds a loaded ad, shown or not. Starting from 0 the
     * calls show, skip, skip and then show at count 3, so the ad appears on the first call and on
     * every third call after it.
     */
    private void showInterstitialAd() {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (interstitialAd == null) {
                return;
            }
            if (!interstitialAd.isLoaded()) {
                return;
            }
            if (interstitialShowCount == 0 || interstitialShowCount % 3 == 0) {
                interstitialAd.show();
            }
            interstitialShowCount++;
        }
    }

    /**
     * Confirming saves the preference off, swaps the icon, tells the listener and stops
     * ServiceLockScreen; Keep changes nothing.
     */
    private void showLockScreenOffDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                listener.onLockScreenChanged(false, "LOCK_HOME");
                stopLockService();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Kept in networkDialog so the connectivity receiver, refreshLocation and onActivityResult can
     * dismiss it once the network returns. Settings goes through openWifiSettingsIfOffline, which
     * opens Wi-Fi settings only if still offline.
     */
    private void showNetworkDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        networkDialog = builder.create();
        networkDialog.show();
    }

    /**
     * Fallback after a failed IP lookup: the places saved through Preference replace the list when
     * present, an ad entry is kept last and the pager is rebuilt.
     */
    private void loadSavedAddresses() {
        try {
            dismissProgressDialog();
            final ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }
            addAdEntry(this.addresses);
            setupPager();
        } catch (Exception exception) {

        }
    }

    private MaterialDialog newsDialog;
    private AlertDialog exitDialog;

    private CountDownTimer splashTimer;

    /**
     * Ticks every 100 ms. Because && binds tighter than ||, it stops early when there is no
     * open-ad object or when the ad is loaded and the app is in the foreground. The splash hides
     * once adTimeoutMillis has passed even while waiting goes on. Example in a release build: the
     * timer lasts 7000 ms, the splash hides at 2000 ms and showOpenAdOrHide runs at 7000 ms if the
     * ad never loads.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        long total = adTimeoutMillis + (FeatureFlags.IS_DEBUG_BUILD ? 0L : 5000L);
        splashTimer = new CountDownTimer(total, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Stop waiting when there is no open ad or it is ready to be shown
                if (openAppAd == null || openAppAd.isLoaded() && BaseApplication.isInForeground()) {
                    splashTimer.cancel();
                    showOpenAdOrHide();
                    return;
                }
                long elapsed = total - millisUntilFinished;
                if (elapsed >= adTimeoutMillis) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                showOpenAdOrHide();
            }
        };

        splashTimer.start();
    }

    /**
     * Starts ServiceLockScreen and asks for the phone-state permission when it is not yet granted.
     */
    private void startLockService() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        startService(intent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockService() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        stopService(intent);
    }

    /**
     * Handles the request codes 115 (Wi-Fi settings), 110 (place list), 116 (location settings),
     * 1102 and 1002 (overlay permission checks) and 888 (radar). Each block tests its own code, so
     * only the matching block runs, and super is called last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            final Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (networkDialog != null && networkDialog.isShowing()) {
                    networkDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    // The GPS settings dialog comes back only while the first-settings preference
                    // is still set.
                    if (currentLocation && !isGpsEnabled() && firstSettingsShown) {
                        showGpsSettingsDialog();
                    }
                }
                // The left side groups as (current address has coordinates) || current location
                // off; then only the visible page is reloaded. Otherwise it uses LocationService
                // when location settings and permission allow, and an IP lookup when they do not.
                if (currentAddress != null && currentAddress.getGeometry() != null || !currentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.updateFragmentData(pager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationSettingEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    requestLocation();
                } else {
                    requestIpLocation(true);
                }
            } else {
                showNetworkDialog();
            }

        }

        // 110 is the return from MyLocationActivity, which locked the drawer; with no detail
        // screen open it is unlocked. The indicator is hidden while the pager is rebuilt and
        // shown again afterwards.
        if (requestCode == 110 && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        // The list may have changed, so it is reloaded, the pager rebuilt with the indicator
        // hidden during the rebuild, and widgets updated; a chosen place is then selected.
        if (resultCode == Activity.RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddresses();
                if (indicator != null) {
                    indicator.setVisibility(View.GONE);
                }
                setupPager();
                if (indicator != null) {
                    indicator.setVisibility(View.VISIBLE);
                }
                WeatherUtils.updateWidgets(this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                selectAddressByName(data.getStringExtra("KEY_FORMATTED_ADDRESS"));
            }
        }
        // On return from location settings, a GPS request with a progress dialog is made if GPS is
        // now on, or an IP lookup if it is not.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                requestIpLocation(true);
            }
        }
        // If the overlay permission was not granted the listener is told the lock is off; if it
        // was, the lock is turned on exactly as the lock button would.
        if (requestCode == 1102) {
            if (!WeatherUtils.hasOverlayPermission(this)) {
                listener.onLockScreenChanged(false, "LOCK_HOME");
            } else {
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                listener.onLockScreenChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(),
                        R.string.msg_lock_screen_on,
                        Toast.LENGTH_LONG).show();
                startLockService();
            }
        }
        // The radar screen returns the place it showed; the list is reloaded first if the radar
        // changed it, so the name can be found.
        if (resultCode == Activity.RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                    WeatherUtils.updateWidgets(this);
                }
                selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
            }
        }
        if (requestCode == 1002) {
            if (WeatherUtils.hasOverlayPermission(this)) {
                WeatherUtils.handleOverlayResult(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * popBackStack is asynchronous, so the count read right after it still includes the entry
     * being popped; a count of at most 1 therefore means the stack will be empty and the home
     * screen state is restored. With an empty stack it closes an open drawer, or offers the rate
     * dialog and then the exit dialog.
     */
    public void onBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();

                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                showInterstitialAd();
                WeatherUtils.setKeyboardVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setTitle(subtitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLockAndLocationViews();
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    setTitleUnclickable(false);
                    if (pagerAdapter != null && pager != null) {
                        pagerAdapter.refreshFragment(pager.getCurrentItem());
                    }
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    boolean showed = false;
                    // The rate dialog is tried only when isRateDialogDue is false for a threshold
                    // of 2. If it shows, closing is left to the 100 ms poll in closeAppRunnable.
                    if (!isRateDialogDue(this, 2)) {
                        showed = RateHelper.showRateDialog(this, 2, -1, 5, -1);
                    }

                    if (showed) {
                        scheduleCloseApp();
                    }
                    // Show Exit App Dialog
                    else {

                        SharedPreferences prefs = getSharedPreferences("com.jaldetia.hourlyforecast.realtime.weather.EXIT_APP_PREF", Context.MODE_PRIVATE);
                        boolean neverShowDialogAgain = prefs.getBoolean("EXIT_APP_SEL", false);
                        if (!neverShowDialogAgain) {
                            showExitDialog();
                        } else {
                            finish();
                        }
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Progress overlay that stays visible until the open ad closes or showOpenAdOrHide decides no
     * ad will be shown.
     */
    FrameLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState makes the framework restore no saved
        // fragments, so the pager and drawer are always built again from preferences.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingView = findViewById(R.id.progress_loading);

        // onlineAtCreate holds network availability at creation. It gates the open ad, the
        // location request, banner loading and the network dialog in loadAddressesAndLocation.
        onlineAtCreate = WeatherUtils.isNetworkAvailable(this);
        // The open ad is requested only in non-debug builds with network checks enabled, and only
        // when online at creation.
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (!FeatureFlags.IS_DEBUG_BUILD) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (onlineAtCreate) {
                            loadInterstitialOpenAd(getString(R.string.interstitial_open_app_retry_0));
                        }
                    }
                }, 0);
            }
        }

        startSplashTimer();
        try {
            // From Lollipop the status bar is transparent and the main view is padded by the
            // status bar height so content is not drawn under it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);
                LinearLayout mainview = findViewById(R.id.main_view);
                mainview.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(this);
        ipLocationRequester = new LocationFetcher(this);
        firstSettingsShown = preferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Each receiver registered here is unregistered in onDestroy; the two lists must stay in
        // step.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(unlockReceiver, new IntentFilter("com.jaldetia.hourlyforecast.realtime.weather.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        // Start-up location flow: with permission, GPS off and the first-settings flag set, the
        // GPS settings dialog is shown once and the flag is cleared in memory and in preferences;
        // otherwise LocationService is enqueued. Without permission it is requested.
        if (onlineAtCreate) {
            boolean locationPermissionGranted = RuntimePermissions.checkAccessLocationPermission(getContext());
            if (locationPermissionGranted) {
                if (!isGpsEnabled() && firstSettingsShown) {
                    firstSettingsShown = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false,
                            getContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        syncLockScreenService();
        // Stored for getInstance before initViews runs.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        initViews();
        clearOldWeatherData();
        // Banners are loaded after onCreate returns and only when online at creation;
        // loadBannerAds also checks the network again itself.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (onlineAtCreate) {
                    loadBannerAds();
                }
            }
        }, 0);
        isActive = true;
    }



    @Override
    protected void onDestroy() {
        // Clearing isVisible first makes pending IP-lookup callbacks return without touching
        // views.
        isVisible = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(unlockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    /**
     * A failed network request closes any progress dialog so the screen is not left blocked.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    /**
     * Marks the app as backgrounded; onResume reads this state before marking the foreground
     * again, which is how it notices a return.
     */
    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.markInBackground();
    }

    /**
     * Code 1004 handles location: when granted, GPS settings are offered if GPS is off (clearing
     * the first-settings preference), or LocationService is enqueued; when refused, the pending
     * request flag is cleared and an IP lookup runs. Code 1010 only shows a toast on refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        switch (requestCode) {
            case 1004:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                if (granted) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false,
                                getContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    locationRequested = false;
                    requestIpLocation(true);
                }
                break;
            case 1010:
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // restartRequested is set only by the locale receiver and is consumed here. On restore after
        // a locale change, the activity relaunches in a fresh task so that resources load in the new
        // language.
        if (restartRequested) {
            restartRequested = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * On a return from the background it runs any deferred location refresh, then reloads the
     * visible page if more than a minute has passed since the last reload. Example: last reload at
     * 0 s and return at 90 s gives 90000 > 60000 ms, so the page reloads and the timestamp moves
     * to 90 s.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }

        if (!BaseApplication.isInForeground()) {
            if (needsLocationRefresh) {
                refreshLocation();
            }
            if (System.currentTimeMillis() - lastResumeTime > DateUtils.MINUTE_IN_MILLIS) {
                if (pagerAdapter != null) {
                    lastResumeTime = System.currentTimeMillis();
                    pagerAdapter.updateFragmentAt(pager.getCurrentItem());
                }
            }
        }

        BaseApplication.markInForeground();
    }

    @Override
    protected void onStart() {
        // Re-arms the notification alarm on each start; a failure is logged and does not stop the
        // activity.
        super.onStart();
        try {
            startNotificationAlarm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        // Hides the keyboard before the activity leaves the screen and marks the activity
        // inactive.
        WeatherUtils.setKeyboardVisible(this, false);
        isActive = false;
        super.onStop();
    }

    /**
     * Re-enables the title and shows the location button only when current location is enabled.
     */
    private void refreshLockAndLocationViews() {
        titleLayout.setEnabled(true);
        boolean currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocationEnabled) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Makes the running state of ServiceLockScreen follow the KEY_LOCK_SCREEN preference; it is
     * called at creation and after the open ad.
     */
    private void syncLockScreenService() {
        boolean lockScreen = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockScreen) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Start-up work that waits for the open ad to close, or runs at once when none is shown. When
     * online it requests a location (offering GPS settings once when GPS is off and the
     * first-settings flag is set), then syncs the lock service, schedules the news alarm when
     * allowed, may ask for the overlay permission, handles the open-settings extra and in release
     * builds counts toward the pro prompt.
     */
    private void refreshAfterAdClosed() {

        if (WeatherUtils.isNetworkAvailable(this)) {
            boolean locationPermissionGranted = RuntimePermissions.checkAccessLocationPermission(getContext());
            if (locationPermissionGranted) {
                if (isGpsEnabled() || !firstSettingsShown) {
                    requestLocation();
                } else {
                    firstSettingsShown = false;
                    preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false,
                            getContext());
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        syncLockScreenService();
        if (WeatherNewsSettings.isWeatherNewsEnabled(this) && WeatherUtils.hasOverlayPermission(this)) {
            WeatherUtils.scheduleWeatherNewsAlarm(this);
        }
        showNewsPermissionDialog(true);
        checkOpenSettingsExtra();

        if (!FeatureFlags.IS_DEBUG_BUILD) {
            scheduleAppVersionPrompt();
        }


    }

    /**
     * Starts the 100 ms poll that finishes the activity once the rate dialog has closed.
     */
    private void scheduleCloseApp() {
        closeHandler.postDelayed(closeAppRunnable, 100);
    }

    /**
     * Half a second later it counts the run and shows the pro dialog on count 3 or on any multiple
     * of 5. At 3 the stored count jumps to 5, so the next show comes at 10. Runs 1 to 3 give
     * counts 1, 2, 3 (shown), and runs 4 to 8 give 6 to 10 (shown at 10). Choosing OK or No thanks
     * turns the prompt off for good.
     */
    private void scheduleAppVersionPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    int countClick = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0).intValue() + 1;
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", countClick);
                    if (countClick > 0 && (countClick == 3 || countClick % 5 == 0)) {
                        if (countClick == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showGetProDialog();
                    }
                }
            }
        }, 500);
    }

    /**
     * Also drops the reference, so showProgressDialog always builds a new dialog.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posted so old hourly weather data is cleared after onCreate returns.
     */
    private void clearOldWeatherData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
        }, 0);
    }

    /**
     * Finishes the activity after a short delay.
     */
    private void finishAfterDelay() {
        // Delay of 150 ms before finishing, after the exit dialog has been dismissed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Returns the activity stored by onCreate.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * Parses the IP-lookup JSON into LocationNetwork and returns null when parsing fails. A null
     * result makes the field reads in onRequestSuccess throw into its inner catch, which stores a
     * generic current-location name.
     */
    private LocationNetwork parseLocationNetwork(String responJson) {
        LocationNetwork tempNetwork = null;
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(responJson, JsonObject.class);
            TypeToken<LocationNetwork> typeToken = new TypeToken<LocationNetwork>() {
            };
            tempNetwork = gson.fromJson(jsonObject, typeToken.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tempNetwork;
    }

    /**
     * Compares names without regard to case. The page index is the list index plus one, so the
     * match at list index 2 selects page 3. No match leaves the pager where it was.
     */
    private void selectAddressByName(String formattedAddress) {
        try {
            if (pager == null) {
                return;
            }
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(formattedAddress)) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any earlier progress dialog is closed first, so at most one is open; the new one cannot be
     * cancelled by back or by an outside touch.
     */
    private void showProgressDialog(String content) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(content);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the title with end ellipsis first. Removing a pending marquee runnable before posting
     * makes every title change restart the three-second wait.
     */
    public void showTitle() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }

    /**
     * Toolbar navigation: like onBack, the count read after popBackStack still includes the popped
     * entry, so a count above 1 means screens remain and the back arrow stays. With an empty stack
     * it toggles the drawer instead of leaving.
     */
    public void onNavigationClicked() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(homeBackground);
                WeatherUtils.setKeyboardVisible(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setSearchBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLockAndLocationViews();
                    setTitle(subtitle);
                    setTitleUnclickable(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the gift interstitial only when online and loaded, then hides the gift icon;
     * onAdOpened in loadInterstitialGiftAd records the time that limits the next load.
     */
    public void showGiftAd() {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED && UtilsLib.isNetworkConnect(getContext())) {
            InterstitialAd giftAd = AdHolder.giftAd;
            if (giftAd != null && giftAd.isLoaded()) {
                AdHolder.giftAd.show();
                giftImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * OK turns the prompt off for good and opens the pro version; No thanks only turns it off;
     * Later leaves the counter running.
     */
    public void showGetProDialog() {
        try {
            MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
            dialog.content(R.string.lbl_get_pro_version_title);
            dialog.negativeText(getString(R.string.lbl_later));
            dialog.positiveText(getString(R.string.lbl_ok));
            dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    AppLinks.openProVersion(getContext());
                }
            });
            dialog.neutralText(getString(R.string.lbl_no_thanks));
            dialog.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction action) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                }
            });
            dialog.build().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The adapter maps the visible page to a list index, and an empty list is reloaded first. A
     * place without coordinates gets 0.0, 0.0. When the index is the last entry (the ad) or the
     * entry is an ad with at least two entries, the first place is sent instead. RadarActivity is
     * started with request code 888.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                int indexCurrentAddress = pagerAdapter.getAddressIndex(pager.getCurrentItem());
                if (addresses != null && addresses.size() == 0) {
                    List<Address> tempAddresses = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(tempAddresses);
                    addAdEntry(addresses);
                }
                Address currentAddress = addresses.get(indexCurrentAddress);
                if (currentAddress == null || currentAddress.getGeometry() == null || currentAddress.getGeometry().getLocation() == null) {
                    if (currentAddress == null) {
                        currentAddress = new Address();
                    }
                    Location location = new Location(0.0, 0.0);
                    Geometry geometry = new Geometry(location);
                    currentAddress.setGeometry(geometry);
                }
                String name = "";
                try {
                    name = addresses.get(indexCurrentAddress).getFormatted_address();
                    if (indexCurrentAddress == addresses.size() - 1 || (currentAddress.isAdView() && addresses.size() >= 2)) {
                        currentAddress = addresses.get(0);
                        name = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                double latitude = currentAddress.getGeometry().getLocation().getLat();
                double longitude = currentAddress.getGeometry().getLocation().getLng();
                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", name);
                intent.putExtra("ADDRESS_LAT", latitude);
                intent.putExtra("ADDRESS_LNG", longitude);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    /**
     * Warns about low accuracy when GPS is on but the mode is not high accuracy, then enqueues
     * LocationService whatever the outcome and returns true.
     */
    public boolean requestLocation() {
        if (!isLocationModeOn() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        LocationService.enqueueWork(this, new Intent(this, LocationService.class));
        return true;
    }

    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        // The drawer stays locked closed until onActivityResult handles request code 110.
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * With auto background on, it sets the icon and asks the visible page, if it is a
     * HomeFragment, to redraw its background; with it off, it paints the home image in the fixed
     * blue. The drawer toggle is refreshed either way.
     */
    public void updateAutoChangeBg() {
        if (autoChangeBgImage != null) {
            if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
                autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null) {
                    if (pagerAdapter.getFragment(pager.getCurrentItem()) instanceof HomeFragment) {
                        try {
                            ((HomeFragment) pagerAdapter.getFragment(pager.getCurrentItem())).updateBackground();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                autoChangeBgImage.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.applyBackgroundColor(
                        this,
                        R.color.blue_background_2,
                        homeImage
                );

            }
        }

        if (navigationDrawerFragment != null) {
            navigationDrawerFragment.refreshAutoBgToggle();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through the activity's back handling before the default behaviour.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public synchronized void finishOnce() {
        // Synchronized so concurrent callers run the back handling one at a time.
        onBack();
    }

    // -- Notification alarm ------------------------------------------------------

    public void startNotificationAlarm() {
        // Only when the ongoing notification is enabled: a repeating wake-up alarm every half hour
        // starting now, plus an immediate service start. FLAG_CANCEL_CURRENT replaces the earlier
        // PendingIntent, so each onStart re-arms one alarm instead of adding another.
        if (preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            Intent intent = new Intent(this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar calendar = Calendar.getInstance();
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void showExitConfirm() {
        showExitDialog();
    }

    /**
     * An OPEN_APP_SETTINGS extra on the launch intent sets openAppSettings, and 200 ms later
     * onNavigationClicked opens the drawer while the back stack is empty.
     */
    public void checkOpenSettingsExtra() {
        if (getIntent().getExtras() != null
                && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
            openAppSettings = true;
        }
        new Handler().postDelayed(() -> {
            if (openAppSettings) {
                onNavigationClicked();
            }
        }, 200);
    }

    public int getHomeBackground() {
        return homeBackground;
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    public ViewPager getPager() {
        return pager;
    }


    /**
     * Resource id of the current home background; 0 until a page sets one, in which case
     * setSearchBackground falls back to bg1.
     */
    private int homeBackground;

    /**
     * Returns true and opens Wi-Fi settings with request code 115 only when there is no connected
     * active network; when connected it returns false and does nothing.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean offline = true;
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            offline = false;
        }

        if (offline) {
            final Intent wifiSettingsIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(wifiSettingsIntent, 115);
            return true;
        }

        return false;
    }

    /**
     * From KitKat it returns true only in high-accuracy mode, so battery-saving or device-only
     * mode counts as off. A missing setting leaves the mode at 0, which is LOCATION_MODE_OFF, and
     * gives false. Before KitKat any allowed provider counts as on.
     */
    public boolean isLocationModeOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Reports only the GPS provider; network-based location does not count.
     */
    public boolean isGpsEnabled() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + gpsEnabled);
        return gpsEnabled;
    }

    /**
     * Loads the open-app interstitial unless the last one was shown too recently. After three
     * failed ad unit ids, openAppAd becomes null, which ends the splash timer at its next tick.
     * onAdClosed runs the start-up work only when showOpenAdOrHide actually showed this ad.
     */
    private void loadInterstitialOpenAd(final String adsId) {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                if (!PreferenceHelper.canShowAdsOPA(getContext())) {
                    DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
                    return;
                }
                openAppAd = AdHelper.loadInterstitial(getContext(), adsId, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        if (showingInterstitial) {
                            showingInterstitial = false;
                            loadingView.setVisibility(View.GONE);
                            refreshAfterAdClosed();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        DebugLog.loge("\n---\nadsId: " +
                                adsId + "\n" +
                                "tryToReloadInterstitialOPA: " +
                                openAdRetryCount + "\n" +
                                "---");
                        if (openAdRetryCount < 2) {
                            openAdRetryCount++;
                            if (openAdRetryCount == 1) {
                                loadInterstitialOpenAd(getString(R.string.interstitial_open_app_retry_1));
                            } else if (openAdRetryCount == 2) {
                                loadInterstitialOpenAd(getString(R.string.interstitial_open_app_retry_2));
                            }
                        } else {
                            openAppAd = null;
                            openAdRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        // The show time is saved so canShowAdsOPA can stop the next load.
                        PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                        if (openAdPending) {
                            openAdPending = false;
                        }
                    }
                });
            }
        }
    }

    /**
     * Each retry assigns a new view to AdHolder.pageBannerView, so the failed view is first
     * removed from any parent to keep it out of the layout. Failures with retry 0 and retry 1 lead
     * to retry 1 and retry 2; a third failure resets the counter and stops.
     */
    private void loadBannerPageAd(final String adsId) {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                AdHolder.pageBannerView = AdHelper.createMediumBanner(getContext(), adsId, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (AdHolder.pageBannerView != null) {
                            AdHolder.pageBannerView.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\nadsId: " +
                                adsId + "\n" +
                                "tryToReloadBannerAdsPage: " +
                                pageBannerRetryCount + "\n" +
                                "---");
                        if (pageBannerRetryCount < 2) {
                            if (AdHolder.pageBannerView != null) {
                                if (AdHolder.pageBannerView.getParent() != null) {
                                    ((ViewGroup) AdHolder.pageBannerView.getParent()).removeView(AdHolder.pageBannerView);
                                }
                            }
                            pageBannerRetryCount++;
                            if (pageBannerRetryCount == 1) {
                                loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_1));
                            } else if (pageBannerRetryCount == 2) {
                                loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_2));
                            }
                        } else {
                            pageBannerRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        pageBannerRetryCount = 0;
                        if (AdHolder.pageBannerView != null) {
                            AdHolder.pageBannerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    int giftAdRetryCount;

    private void loadInterstitialGiftAd(final String adsId) {
        // The gift icon stays hidden until an ad has loaded, and again after all retries fail.
        giftImage.setVisibility(View.GONE);
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                if (!PreferenceHelper.canShowAdsGift(getContext())) {
                    DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
                    return;
                }
                AdHolder.giftAd = AdHelper.loadInterstitial(getContext(), adsId, new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                    }

                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        DebugLog.loge("\n---\nadsId: "
                                + adsId + "\n"
                                + "tryToReloadInterstitialGift: "
                                + giftAdRetryCount + "\n"
                                + "---");
                        if (giftAdRetryCount < 2) {
                            giftAdRetryCount++;
                            if (giftAdRetryCount == 1) {
                                loadInterstitialGiftAd(getString(R.string.interstitial_gift_retry1));
                            } else if (giftAdRetryCount == 2) {
                                loadInterstitialGiftAd(getString(R.string.interstitial_gift_retry2));
                            }
                        } else {
                            AdHolder.giftAd = null;
                            giftAdRetryCount = 0;
                            giftImage.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        giftImage.setVisibility(View.VISIBLE);
                        super.onAdLoaded();
                    }

                    @Override
                    public void onAdOpened() {
                        super.onAdOpened();
                        PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());
                    }
                });
            }
        }
    }

    /**
     * Same retry pattern as the page banner, for the banner shown in the exit dialog through
     * AdHolder.dialogBannerView.
     */
    private void loadBannerDialogAd(final String adsId) {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                AdHolder.dialogBannerView = AdHelper.createMediumBanner(getContext(), adsId, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {
                        super.onAdFailedToLoad(i);
                        if (AdHolder.dialogBannerView != null) {
                            AdHolder.dialogBannerView.setVisibility(View.GONE);
                        }
                        DebugLog.loge("\n---\n" +
                                "adsId: " + adsId + "\n" +
                                "tryToReloadBannerDialogQuitApp: " + dialogBannerRetryCount + "\n" +
                                "---");
                        if (dialogBannerRetryCount < 2) {
                            if (AdHolder.dialogBannerView != null) {
                                if (AdHolder.dialogBannerView.getParent() != null) {
                                    ((ViewGroup) AdHolder.dialogBannerView.getParent()).removeView(AdHolder.dialogBannerView);
                                }
                            }
                            dialogBannerRetryCount++;
                            if (dialogBannerRetryCount == 1) {
                                loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                            } else if (dialogBannerRetryCount == 2) {
                                loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                            }
                        } else {
                            dialogBannerRetryCount = 0;
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        dialogBannerRetryCount = 0;
                        if (AdHolder.dialogBannerView != null) {
                            AdHolder.dialogBannerView.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    }

    /**
     * Unlike the other loaders it does not check connectivity. On success it calls
     * refreshFragments so existing pages can attach the banner.
     */
    private void loadBannerMainAd(final String adsId) {
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            AdHolder.mainBannerView = AdHelper.createBanner(getContext(), adsId, new AdListener() {
                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    if (AdHolder.mainBannerView != null) {
                        AdHolder.mainBannerView.setVisibility(View.GONE);
                    }
                    DebugLog.loge("\n---\nadsId: "
                            + adsId + "\n"
                            + "tryToReloadBannerAds: "
                            + bannerRetryCount + "\n"
                            + "---");
                    // Retry loading the banner ad
                    if (bannerRetryCount < 2) {
                        if (AdHolder.mainBannerView != null) {
                            if (AdHolder.mainBannerView.getParent() != null) {
                                ((ViewGroup) AdHolder.mainBannerView.getParent()).removeView(AdHolder.mainBannerView);
                            }
                        }
                        bannerRetryCount++;
                        if (bannerRetryCount == 1) {
                            loadBannerMainAd(getString(R.string.banner_id_main_retry_1));
                        } else if (bannerRetryCount == 2) {
                            loadBannerMainAd(getString(R.string.banner_id_main_retry_2));
                        }
                    } else {
                        bannerRetryCount = 0;
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerRetryCount = 0;
                    if (AdHolder.mainBannerView != null) {
                        AdHolder.mainBannerView.setVisibility(View.VISIBLE);
                    }
                    refreshFragments();
                }
            });
        }
    }

    /**
     * Stores the text as subtitle so that leaving a detail screen can show it again.
     */
    public void setTitle(String text) {
        titleView.setText(text);
        showTitle();
        subtitle = text;
    }

    /**
     * Returns at once while a lookup is already running, so a second tap opens no second progress
     * dialog. Offline it does nothing. The reply is handled by onRequestSuccess and onRequestError
     * for RequestType.CURRENT_LOCATION_IP.
     */
    private void requestIpLocation(boolean showProgress) {
        if (ipLocationRequester.isLoading()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (showProgress) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocationRequester.detectLocation(getContext());
        }
    }

    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleLayout.setClickable(clickable);
    }

    /**
     * With auto background off the image gets the fixed blue and homeBackground keeps its old
     * value.
     */
    public void setHomeImageRes(int id) {
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeBackground = id;
            homeImage.setImageResource(id);
        } else {
            WeatherUtils.applyBackgroundColor(
                    this,
                    R.color.blue_background_2,
                    homeImage
            );
        }
    }

    /**
     * Item 0 opens the place list (network needed) with the same locking as the title click; item
     * 1 jumps to the first place's page.
     */
    @Override
    public void onDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;

        }

    }

    public void setLockListener(LockListener listener) {
        this.listener = listener;
    }

    /**
     * addAdEntry runs on the argument before it is copied, so the copy already ends with the ad
     * entry. A null argument is ignored, and the pager and widget selection are left as they were.
     */
    public void setAddresses(ArrayList<Address> addresses) {
        addAdEntry(addresses);
        if (addresses != null) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            setupPager();
            if (hasWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    /**
     * Passing true makes the title and location areas not clickable, false makes them clickable.
     */
    public void setTitleUnclickable(boolean disable) {
        // Passing true makes the title and location areas not clickable; passing false restores
        // both.
        if (disable) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }

    /**
     * Records the id in any case. With auto background on it shows the image and hides the pager,
     * the option bar and the location button; with it off only the fixed blue is applied.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setHomeBackgroundRes(int id) {
        homeBackground = id;
        if (preferenceHelper.getBooleanSPR("key_auto_change_bg", this, true)) {
            homeImage.setBackgroundResource(id);
            locationImage.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionHomeLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.applyBackgroundColor(
                    this,
                    R.color.blue_background_2,
                    homeImage
            );
        }
    }


    /**
     * Moves the first ad entry found to the end, or appends a new one labelled with
     * txt_advertisement. Example: [A, ad, B] becomes [A, B, ad] and [A, B] becomes [A, B, ad].
     * Calling it again keeps a single ad entry last. For a null argument the new list is local, so
     * the caller sees no change.
     */
    private void addAdEntry(ArrayList<Address> addresses) {
        try {
            Address adAddress = null;
            if (addresses == null) {
                addresses = new ArrayList<>();
            }
            for (int i = 0; i < addresses.size(); i++) {
                Address address = addresses.get(i);
                if (address.isAdView()) {
                    addresses.remove(i);
                    adAddress = address;
                    break;
                }
            }
            if (adAddress != null) {
                addresses.add(adAddress);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Leaving search restores the page background, or bg1 when none has been set yet.
     */
    public void setSearchBackground(boolean search) {
        if (!search) {
            if (homeBackground != 0) {
                homeImage.setBackgroundResource(homeBackground);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Only failed IP lookups are handled. If a saved current address with coordinates exists, the
     * screen is left unchanged; otherwise the saved places are loaded and the error message is
     * shown.
     */
    @Override
    public void onRequestError(RequestType requestType, int errorCode, String message) {
        super.onRequestError(requestType, errorCode, message);
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (!isVisible) {
                return;
            }
            dismissProgressDialog();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                    new TypeToken<Address>() {
                    }.getType(), getContext());
            if (address != null && address.getGeometry() != null) {
                return;
            }
            loadSavedAddresses();
            UtilsLib.showToast(this, message);
        }

    }

    /**
     * Returns without asking when news is off, the overlay permission is already granted or the
     * dialog is already showing. When checkCancelCount is set and two refusals are recorded, it
     * turns news off instead. Cancel adds a refusal.
     */
    public void showNewsPermissionDialog(boolean checkCancelCount) {
        if (!WeatherNewsSettings.isWeatherNewsEnabled(getContext())) {
            return;
        }
        if (WeatherUtils.hasOverlayPermission(this)) {
            return;
        }
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        if (shouldShowOverlayPermission() && checkCancelCount) {
            WeatherNewsSettings.setWeatherNewsEnabled(getContext(), false);
            return;
        }
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getContext());
        dialog.title(R.string.lbl_today_weather_news);
        dialog.content(R.string.lbl_description_today_weather_news_permission);
        dialog.negativeText(R.string.button_cancel);
        dialog.onNegative((materialDialog, action) -> {
            incrementOverlayCancelCount();
        });
        dialog.positiveText(R.string.lbl_grant);
        dialog.onPositive((materialDialog, action) -> {
            RuntimePermissions.requestOverlayPermission(MainActivity.this);
        });
        newsDialog = dialog.build();
        newsDialog.show();
    }

    /**
     * Accepts an IP-lookup reply only when it contains country_code. It stores the current address
     * as City,Country with the reported coordinates under KEY_OBJECT_ADDRESS, marks current
     * weather as needing an update, reloads the places, refreshes the pager, loads the visible
     * page and adds local cities for the country.
     */
    @Override
    public void onRequestSuccess(RequestType requestType, String response, String extra) {
        super.onRequestSuccess(requestType, response, extra);

        try {
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                if (!isVisible) {
                    return;
                }
                if (response.contains("country_code")) {
                    locationImage.setVisibility(View.VISIBLE);
                    LocationNetwork locationNetwork = parseLocationNetwork(response);
                    Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                    if (currentAddress == null) {
                        currentAddress = new Address();
                    }
                    try {
                        currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                        Location location = new Location(locationNetwork.getLatitude(),
                                locationNetwork.getLongitude());
                        Geometry geometry = new Geometry(location);
                        currentAddress.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                    } catch (Exception ex) {
                        if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                            currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                        }
                        PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                    }
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    List<Address> tempAddresses = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(tempAddresses);
                    addAdEntry(addresses);
                    dismissProgressDialog();
                    if (pagerAdapter == null) {
                        setupPager();
                    } else {
                        pagerAdapter.refreshAll();
                    }
                    // locationRequested is set by the location button and by GPS or permission
                    // flows. It is cleared here after jumping to the first address, so later
                    // refreshes do not move the pager. A pager still on page 0 (it held only the
                    // ad entry, as on the first start) also goes to the first address.
                    if (pager != null && addresses.size() >= 2 && (locationRequested || pager.getCurrentItem() == 0)) {
                        locationRequested = false;
                        pager.setCurrentItem(1);
                    }
                    pagerAdapter.updateFragmentData(pager.getCurrentItem());
                    if (hasWidget) {
                        selectAddressByName(widgetLocation);
                    }
                    GeoPlaceStore.ensureLocalCities(this, locationNetwork.getCountry());
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces whatever is in fragment_container. A commit after state has been saved throws
     * IllegalStateException, which the empty catch absorbs, so the fragment is then not shown.
     */
    public void showFragment(androidx.fragment.app.Fragment fragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {
        }
    }

    /**
     * True when the stored launch count is greater than launchTimes; a count of 3 with launchTimes
     * 2 gives true, and a count of exactly 2 gives false.
     */
    public static boolean isRateDialogDue(Context context, int launchTimes) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(RateDialogActivity.PREF_NAME, Context.MODE_PRIVATE);
        int launch_count = prefs.getInt(RateDialogActivity.KEY_LAUNCH_COUNT, 0);
        return launch_count > launchTimes;
    }

    @Override
    public void onLockScreenChanged(boolean enabled, String from) {
        if (enabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }


    private boolean firstSettingsPending = false;
    /**
     * Splash view shown in onCreate and hidden by the splash timer or showOpenAdOrHide.
     */
    private View splashView;
    private InterstitialAd openAppAd;
    /**
     * Set from the OPEN_APP_SETTINGS extra; checkOpenSettingsExtra opens the drawer while it is
     * true, and the class never sets it back to false.
     */
    public boolean openAppSettings = false;
    private volatile boolean openAdPending = false;
    /**
     * Set just before the open ad is shown so its onAdClosed runs the start-up work once and then
     * clears it.
     */
    private volatile boolean showingInterstitial = false;
    /**
     * When true, showOpenAdOrHide skips the open ad and runs the start-up work directly.
     */
    public volatile boolean adsDisabled = false;
}
