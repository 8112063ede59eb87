/*
 * Shows a full-screen weather lock screen drawn over other apps as window views, as long as this
 * service runs. onCreate inflates the layout, lets checkOverlayPermission add the windows (or open
 * the overlay settings and stop), then binds the widgets in initViews, shows the weather saved in
 * preferences through applyWeather and asks for fresh data in refreshLocation. Fresh data comes
 * back to onRequestSuccess, which stores it and feeds it to the pager adapter again. Swiping the
 * SwipeLayout fully open, or tapping the unlock, camera, share or rate views, stops the service
 * and removes the windows. The open edge follows the pager: page 0 drags from the left, page 1
 * from the right.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.LockScreenPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.AppLinks;
import com.jaldetia.hourlyforecast.realtime.weather.util.NotificationChecker;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.BaseApplication;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.network.WeatherDataFetcher;
import com.jaldetia.hourlyforecast.realtime.weather.weather.CirclePageIndicatorLockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.PagerInterceptListener;
import com.flaviofaria.kenburnsview.KenBurnsView;
import com.utility.DebugLog;

import java.util.List;

public class LockScreen extends Service implements Response.ErrorListener, NetworkCallback, ClickListener, LockScreenPagerAdapter.LockScreenCallback, PagerInterceptListener {

    private View overlayView;
    private SwipeLayout swipeLayout;
    private KenBurnsView backgroundImage;
    private CirclePageIndicatorLockScreen pageIndicator;
    private ViewPager viewPager;

    private SwipeRefreshLayout refreshLayout;
    private WindowManager windowManager;
    private LockScreenPagerAdapter adapter;

    private View lockView;
    private Context context;

    /**
     * Replaced by the first saved address when one exists; otherwise the previous value is kept
     * for the next request and for the storage key.
     */
    private Address address = new Address();

    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Last entity shown: loaded from preferences in onCreate, then replaced by each parsed
     * LOCK_WEATHER response.
     */
    private WeatherEntity weather;
    private NotificationChecker notificationChecker;

    /**
     * Runs on every page selection. Only indexes 0 and 1 change the edge; any other index leaves
     * the last setting in place.
     */
    private void updateSwipeForPage() {
        if (viewPager.getCurrentItem() == 0) {
            enableLeftSwipe();
        } else if (viewPager.getCurrentItem() == 1) {
            enableRightSwipe();
        }
    }

    /**
     * Needs lockView inflated, and must run before applyWeather, which uses viewPager,
     * backgroundImage and swipeLayout.
     */
    private void initViews() {
        swipeLayout = lockView.findViewById(R.id.view_main_lock_screen);
        refreshLayout = lockView.findViewById(R.id.swipe_refresh_lock_screen);
        viewPager = lockView.findViewById(R.id.viewpager_lock_screen);
        backgroundImage = lockView.findViewById(R.id.iv_bg_lock_screen);
        pageIndicator = lockView.findViewById(R.id.indicator_lock);

        float density = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, so at density 2.0 the dot radius is 10 px.
        pageIndicator.setRadius(5 * density);

        // With the layout disabled the pull gesture is off, so the listener below does not fire
        // from user pulls; onCreate calls refreshLocation directly instead and the spinner is
        // driven by setRefreshing.
        refreshLayout.setEnabled(false);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshLocation();
            }
        });

        // The indicator consumes all touches itself
        pageIndicator.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                return true;
            }
        });

        // Matches the pager's first page, index 0, before any page change is reported.
        enableLeftSwipe();
    }

    /**
     * Takes the first saved address. If the list is null or empty, the previous address stays. The
     * spinner turned on here is cleared offline at once, otherwise by the error and success
     * callbacks.
     */
    private void refreshLocation() {
        refreshLayout.setRefreshing(true);
        List<Address> data = ApplicationModules.getAddressList(context);
        if (data != null && !data.isEmpty()) {
            address = data.get(0);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {

            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();

            if (!WeatherUtils.isNetworkAvailable(this)) {
                Toast.makeText(this, getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                refreshLayout.setRefreshing(false);
            } else {
                // This service is the callback, so the reply arrives in onRequestSuccess or
                // onRequestError tagged LOCK_WEATHER.
                new WeatherDataFetcher(RequestType.LOCK_WEATHER, this).refreshIfOlderThan15Min(lat, lng, 0L);
            }
        }
    }

    /**
     * The drag surface is the img_background child. Only the left edge is enabled, so only a
     * horizontal pull from that side can open the layout, and a full open dismisses the lock
     * screen through onOpen.
     */
    private void enableLeftSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Left, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(true);
        swipeLayout.setRightSwipeEnabled(false);

        swipeLayout.setBottomSwipeEnabled(false);
        swipeLayout.setTopSwipeEnabled(false);
    }

    /**
     * Mirror of enableLeftSwipe for page 1: only the right edge opens the layout.
     */
    private void enableRightSwipe() {
        swipeLayout.setShowMode(SwipeLayout.ShowMode.PullOut);
        swipeLayout.addDrag(SwipeLayout.DragEdge.Right, swipeLayout.findViewById(R.id.img_background));

        swipeLayout.setLeftSwipeEnabled(false);
        swipeLayout.setRightSwipeEnabled(true);

        swipeLayout.setTopSwipeEnabled(false);
        swipeLayout.setBottomSwipeEnabled(false);
    }

    /**
     * Both views go into the window manager as top-level windows. The field windowManager must
     * already be set, which onCreate does before calling checkOverlayPermission.
     */
    public void addViewsToWindow() {
        // From API 26 an overlay window must be TYPE_APPLICATION_OVERLAY; the older system types are
        // refused there.
        WindowManager.LayoutParams overlayParam = new WindowManager.LayoutParams(0, 0, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, PixelFormat.TRANSLUCENT);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        wm.addView(overlayView, overlayParam);

        // The lock view covers the whole screen; FLAG_WATCH_OUTSIDE_TOUCH lets it be told of
        // touches outside its bounds.
        WindowManager.LayoutParams lockParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                , PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, lockParams);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        notificationChecker = new NotificationChecker(context);

        overlayView = new View(this);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because it is attached as its own window, not into an existing
        // view hierarchy.
        lockView = inflater.inflate(R.layout.activity_lock_screen, null);

        // Besides checking, this call adds overlayView and lockView to the window when permission
        // is present.
        if (checkOverlayPermission()) {
            initViews();
            // May yield null when nothing is saved; applyWeather then builds an adapter with no
            // weather.
            weather = (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {
            }.getType(), context);
            applyWeather(weather);
            refreshLocation();

            // API 11 to 13 only dims the system bars; from API 14 the layout extends under hidden
            // bars in sticky immersive mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                lockView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        } else {
            // No overlay permission: the settings screen has already been opened by
            // checkOverlayPermission, and no views were added.
            stopSelf();
        }
    }

    /**
     * Each removal has its own try so a failing one does not skip the rest. removeView throws for
     * a view that is not attached, as when the views were never added or when this runs a second
     * time, since the click handlers call onDestroy directly after stopSelf and the system calls
     * it again on stop.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (lockView != null) { if (windowManager != null) windowManager.removeView(lockView); }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The 0x0 overlay added beside the lock view goes too.
            if (overlayView != null) { if (windowManager != null) windowManager.removeView(overlayView); }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // adapter is still null when the service stopped before applyWeather ran; the catch
            // absorbs that.
            adapter.unregisterTimeReceiver();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Volley failure: only the spinner is cleared and the current weather stays on screen.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public void onViewClicked(View v, boolean visible) {
        // Every case except tvDoneLock (and unknown ids) closes the lock screen; share and rate
        // close it first and then open their screen.
        switch (v.getId()) {
            case R.id.iv_camera_lock:
                // If the app is not running, its launch intent is started in a new task; if it
                // runs in the background, the existing MainActivity is finished and a fresh one
                // starts in a cleared task.
                if (!WeatherUtils.isAppRunning(context, "com.jaldetia.hourlyforecast.realtime.weather")) {
                    Intent i = getPackageManager().getLaunchIntentForPackage("com.jaldetia.hourlyforecast.realtime.weather");
                    if (i != null) {
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                    }
                } else {
                    if (!BaseApplication.isInForeground()) {
                        MainActivity.getInstance().finish();
                        Intent i = new Intent(this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                    }
                }

                stopSelf();
                onDestroy();
                break;

            case R.id.iv_share_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.shareApp(context);
                break;

            case R.id.iv_rate_details_lock:
                stopSelf();
                onDestroy();
                AppLinks.openAppStorePage(context);
                break;

            case R.id.iv_unlock:
                stopSelf();
                onDestroy();
                break;

            case R.id.tvDoneLock:
                // Closes and broadcasts the unlock action only while KEY_LOCK_SCREEN is false;
                // otherwise the tap does nothing.
                if (!preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                    stopSelf();
                    onDestroy();
                    sendBroadcast(new Intent("com.jaldetia.hourlyforecast.realtime.weather.unlock"));
                }
                break;

            default:
                break;
        }
    }

    /**
     * Called by the adapter callback and by the swipe listener's onOpen.
     */
    @Override
    public void dismissLockScreen() {
        stopSelf();
        onDestroy();
    }

    /**
     * Returns true only when the views were added. From API 23 drawing over other apps needs the
     * user's grant; without it the grant screen for this package opens in a new task, since a
     * service has no task of its own. Below API 23 the views are added at once.
     */
    public boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                return false;
            } else {
                addViewsToWindow();
                return true;
            }
        } else {
            addViewsToWindow();
            return true;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String response, String keyData) {
        // Other request types are ignored; a response that does not parse leaves the current
        // display.
        if (requestType.equals(RequestType.LOCK_WEATHER)) {
            refreshLayout.setRefreshing(false);
            weather = WeatherUtils.parseWeather(response);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Key is latitude and longitude joined by a comma, e.g. 21.03 and 105.85
                        // give "21.03,105.85", the same form NotificationService uses to read
                        // stored weather. The catch covers an address whose geometry or location
                        // is missing.
                        String key = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        ApplicationModules.getInstants().saveWeatherData(this, key, weather);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                applyWeather(weather);
            }
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onRequestError(RequestType requestType, int statusCode, String mes) {
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void disallowPagerIntercept() {
        // Asks the pager's parents, including the SwipeLayout, not to intercept the current
        // gesture, so a touch handled inside a page is not taken as a swipe.
        viewPager.requestDisallowInterceptTouchEvent(true);

    }

    /**
     * The adapter is created only on the first call, with the weather or with nulls. Later calls
     * hand it a new weather and call refreshViews.
     */
    private void applyWeather(WeatherEntity weather) {
        if (weather != null) {
            // Background picked from the current-conditions icon.
            backgroundImage.setImageResource(WeatherUtils.getBackgroundImage(weather.getCurrently().getIcon()));
            String adressFormated = weather.getAddressFormatted();

            if (adapter == null) {
                adapter = new LockScreenPagerAdapter(this, weather, adressFormated, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);
            } else {
                adapter.setWeather(weather, adressFormated);
            }
        } else {
            if (adapter == null) {
                adapter = new LockScreenPagerAdapter(this, null, null, this, this, this, notificationChecker, viewPager);
                viewPager.setAdapter(adapter);
                pageIndicator.setViewPager(viewPager);
            }
        }
        // Runs in every branch, so with null weather and an existing adapter it redraws what the
        // adapter already holds.
        adapter.refreshViews();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updateSwipeForPage();
            }

        });

        swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {

            @Override
            public void onOpen(SwipeLayout layout) {
                // The layout reached its fully open state: the lock screen closes.
                dismissLockScreen();

            }

            @Override
            public void onStartClose(SwipeLayout layout) {
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }

            // Fade the pager out as the layout is dragged sideways
            @Override
            public void onUpdate(SwipeLayout layout, int x, int y) {
                // Alpha falls linearly with horizontal offset: x = 0 gives 1, x = 150 or -150
                // gives 0.5, x = 300 gives 0.
                viewPager.setAlpha((300 - Math.abs(x)) / (300f));
            }

            @Override
            public void onClose(SwipeLayout layout) {
                // Dragged back closed: the pager is fully visible again.
                viewPager.setAlpha(1);

            }

        });
    }
}
