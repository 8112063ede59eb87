/*
 * Shows a weather card for the first saved address as a system overlay window. The layout is added
 * to WindowManager rather than set as the activity's content, so the activity's own window stays
 * empty. onCreate exits at once while MainActivity is active; otherwise it adds the overlay when
 * permitted, binds the views, builds the settings link and requests an ad. onResume fills the card
 * from cached weather, and if that fails the activity finishes and queues GetDataService. The
 * buttons and failure paths end with finish, after which onDestroy removes the overlay.
 */
package com.jaldetia.hourlyforecast.realtime.weather.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.jrummyapps.android.util.HtmlBuilder;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.WidgetBackgrounds;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.Currently;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.BaseApplication;
import com.jaldetia.hourlyforecast.realtime.weather.weather.customview.TextViewIos;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {
    private static List<Integer> listClick = new ArrayList<>();
    View rootView;
    WindowManager windowManager;
    /**
     * Records whether the overlay was added. When it is false the views are still bound and
     * filled, but the card never appears on screen.
     */
    boolean overlayPermitted;
    private Context context;

    /**
     * Holds the UTC offset in milliseconds used for the date and clock text; it is 0 until
     * updateWeatherUi sets it.
     */
    private int offsetMillis = 0;

    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    private AdView adView;

    TextView addressText;
    TextView dateText;
    TextView hourText;
    TextView hourTypeText;
    TextView summaryText;
    TextView windText;
    TextView rainProbabilityText;
    TextView maxTempText;
    TextView minTempText;
    TextView temperatureTypeText;
    ImageView backgroundImage;
    ImageView precipIcon;

    TextViewIos temperatureText;

    TextView moreDetailsButton;
    TextView gotItButton;
    TextView settingsLinkText;

    LinearLayout adsContainer;
    LinearLayout turnOffFeatureLayout;
    /**
     * Counts taps on the background since the card opened. It is never reset, so any second tap
     * opens the app.
     */
    int clickCount = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + MainActivity.isActive);
        // Returning here leaves windowManager and rootView null; the catch in onDestroy absorbs
        // the resulting failure.
        if (MainActivity.isActive) {
            finish();
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        context = DailyNewsDIalogActivity.this;
        // Inflated with no parent because the layout goes into its own overlay window, not into
        // this activity's layout.
        rootView = inflater.inflate(R.layout.view_weather_news, null);

        int overlayType;
        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from Android O on; earlier
        // versions use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            overlayType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // The overlay wraps the card's size and shows over the lock screen. It takes no key focus,
        // so Back reaches this activity, where onBackPressed ignores it. Touches outside the card
        // pass through to windows below, and the window asks to be told about outside touches.
        final WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, overlayType,
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // canDrawOverlays reflects the user's grant to draw over other apps; without that
            // grant, addView would throw.
            overlayPermitted = Settings.canDrawOverlays(this);
        } else {
            overlayPermitted = true;//We don't need to worry about Draw over other apps permission for Devices running below API level 23
        }
        if (overlayPermitted) {
            windowManager.addView(rootView, localLayoutParams);
        }
        bindViews();

        // Builds one HTML string for settingsLinkText: white description text, a space, then the
        // settings label, underlined and in the given color.
        HtmlBuilder builder = new HtmlBuilder();
        HtmlBuilder.Font descriptionFont = builder.font();
        descriptionFont.color(Color.WHITE);
        descriptionFont.text(getString(R.string.lbl_turn_off_feature_description));
        descriptionFont.close().append(" ");
        builder.u();
        HtmlBuilder.Font settingsLinkFont = builder.font();
        settingsLinkFont.color(Color.parseColor("#42A8D0"));
        settingsLinkFont.text(getString(R.string.lbl_app_settings));
        settingsLinkFont.close();

        // FROM_HTML_MODE_LEGACY matches the behaviour of the one-argument fromHtml used on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            settingsLinkText.setText(Html.fromHtml(builder.toString(), Html.FROM_HTML_MODE_LEGACY));
        } else {
            settingsLinkText.setText(Html.fromHtml(builder.toString()));
        }

        // The same setting also raises the base background height in adjustBackgroundHeight.
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            turnOffFeatureLayout.setVisibility(View.VISIBLE);
        } else {
            turnOffFeatureLayout.setVisibility(View.GONE);
        }

        loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The overlay belongs to WindowManager, not to this activity, so it stays on screen
            // unless removed here. Failures are printed and ignored. These include a view never
            // added for lack of permission, a null windowManager after the early exit, and a
            // repeat call after moreDetailsButton has already run this method.
            windowManager.removeView(rootView);
            windowManager.removeViewImmediate(rootView);
            rootView = null;
        } catch (Exception ex) {
            try {
                ex.printStackTrace();
            } catch (Exception e) {

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the clock and weather text are refreshed from cache each time
        // the activity comes back.
        updateWeatherUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    public void finish() {
        super.finish();
        Log.d("CheckAct", "finish");
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the dialog closes through its own buttons
    }



    private void updateWeatherUi() {
        // With no saved address there is nothing to show, so the card closes.
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses == null || addresses.isEmpty()) {
            finish();
            return;
        }
        try {
            address = addresses.get(0);
            // Cached weather is looked up by the address's latitude and longitude joined with a
            // comma.
            String id = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            weatherEntity = ApplicationModules.getInstants().
                    getWeatherData(context, id);

            // A missing cache entry or an empty daily list throws here and ends in the catch
            // below.
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            try {
                // The offset arrives as hours in text: "7" gives 25,200,000 ms and "-3.5" gives
                // -12,600,000. Unparsable text leaves the previous value.
                offsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {

            }
            // Both branches end with offsetMillis equal to the live offset including daylight
            // saving. The device zone is used for the current-location address and the stored zone
            // id otherwise. For example, a +1h zone in summer time with 1h of savings gives
            // 7,200,000.
            if (address.isCurrentAddress) {
                int nowOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    nowOffset += TimeZone.getDefault().getDSTSavings();
                }
                if (offsetMillis != nowOffset) {
                    offsetMillis = nowOffset;
                }
            } else {
                // An unrecognized zone id makes getTimeZone return GMT, which gives an offset of
                // 0.
                TimeZone nowTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int nowOffset = nowTimeZone.getRawOffset();
                if (nowTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    nowOffset += nowTimeZone.getDSTSavings();
                }
                if (offsetMillis != nowOffset) {
                    offsetMillis = nowOffset;
                }
            }

            int iconId = WeatherUtils.getWeatherIconResource(currently.getIcon());
            // A summary containing "Humid" swaps in the humidity drawable, while the background
            // still follows the icon code.
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }

            backgroundImage.setImageResource(WidgetBackgrounds.getWidgetBackground(currently.getIcon()));

            precipIcon.setImageResource(iconId);
            dateText.setText(DateFormatter.formatDayAndDate(context, offsetMillis));
            hourText.setText(DateFormatter.formatNowWithPattern(offsetMillis, "HH:mm"));
            hourTypeText.setText("");
            // In 12-hour mode the 24-hour text set just above is replaced and the AM/PM marker is
            // filled in.
            if (WeatherUtils.is12HourFormat(context)) {
                hourText.setText(DateFormatter.formatNowWithPattern(offsetMillis, "hh:mm"));
                hourTypeText.setText(DateFormatter.formatNowWithPattern(offsetMillis, "a"));
            }

            summaryText.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), context));
            addressText.setText(address.getFormatted_address());

            // Stored temperatures are in Fahrenheit. This branch only rounds them, so 68.4 shows
            // as 68; the other branch converts before rounding.
            if (WeatherUtils.isFahrenheit(context)) {

                temperatureText.setText(Math.round(currently.getTemperature()) + "");
                minTempText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                maxTempText.setText(Math.round(dataDay.getTemperatureMax()) + "");
                temperatureTypeText.setText("F");
            } else {

                temperatureText.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
                temperatureTypeText.setText("C");
            }

            String speed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String direction = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            windText.setText(speed + ", " + direction);

            StringBuilder probabilityBuilder = new StringBuilder();
            // The precipitation name appears in parentheses only for a known type. The chance is
            // always appended.
            if (!WeatherUtils.isUnknownPrecipType(context, currently.getPrecipType())) {
                probabilityBuilder.append("(")
                        .append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()))
                        .append(")");
            }

            // For example, a probability of 0.37 gives "(name) 37%" for a known type. For an
            // unknown type, trim removes the leading space and leaves "37%".
            probabilityBuilder.append(" ").append(Math.round(currently.getPrecipProbability() * 100.0)).append("%");
            rainProbabilityText.setText(probabilityBuilder.toString().trim());
        } catch (Exception e) {
            finish();
            // Without usable cached weather, GetDataService fetches it and shows the card.
            JobIntentService.enqueueWork(context, GetDataService.class, 103500, new Intent(context, GetDataService.class));
            e.printStackTrace();
        }
    }

    private void loadAd() {
        // The banner is requested only when the flag is on and a connection exists. Otherwise
        // adjustBackgroundHeight is never called and the background keeps its layout height.
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED) {
            if (UtilsLib.isNetworkConnect(context)) {
                adView = AdHelper.createWeatherNewsBanner(context, new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // A failed ad sets the background to the base height, with no room added
                        // for an ad.
                        adjustBackgroundHeight(0);
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();

                        if (adView != null) {
                            adView.setVisibility(View.VISIBLE);
                            showAdView(adView);
                        }
                    }
                });
            }

        }

    }

    /**
     * CLEAR_TASK, which requires NEW_TASK, discards the app's existing task so that MainActivity
     * starts as its only activity.
     */
    private void openMainActivity() {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void showAdView(AdView adView) {
        if (adView != null) {
            AdHelper.attachBanner(adsContainer, adView);
            adjustBackgroundHeight(103);
        }
    }

    /**
     * Sets the background height in dp: 255, or 285 with the turn-off row, plus itemHeightDiff.
     * With that row and a loaded ad this is 285 + 103 = 388 dp, converted to pixels. The image's
     * parent must supply FrameLayout params, or the cast fails.
     */
    public void adjustBackgroundHeight(int itemHeightDiff) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) backgroundImage.getLayoutParams();
        int height = 255;
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            height = 285;
        }

        height += itemHeightDiff;

        layoutParams.height = UtilsLib.convertDPtoPixel(context, height);

        backgroundImage.setLayoutParams(layoutParams);
    }

    /**
     * Looks up every view in rootView rather than in the activity, since the layout is never set
     * as content. It must run after inflation and before updateWeatherUi uses these fields.
     */
    public void bindViews() {
        backgroundImage = rootView.findViewById(R.id.iv_background_weather_news);
        addressText = rootView.findViewById(R.id.tv_address_name);
        dateText = rootView.findViewById(R.id.tvDate);
        hourText = rootView.findViewById(R.id.tvHour);
        hourTypeText = rootView.findViewById(R.id.tvHourType);
        temperatureText = rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = rootView.findViewById(R.id.tvTypeTemperature);
        precipIcon = rootView.findViewById(R.id.ivPrecipType);
        summaryText = rootView.findViewById(R.id.tvSummary);
        windText = rootView.findViewById(R.id.tvWind);
        rainProbabilityText = rootView.findViewById(R.id.tv_rain_probability);
        maxTempText = rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = rootView.findViewById(R.id.tvMinTemperature);
        settingsLinkText = rootView.findViewById(R.id.tv_link_app_settings);
        adsContainer = rootView.findViewById(R.id.ll_ads_weather_news);
        turnOffFeatureLayout = rootView.findViewById(R.id.ll_turn_off_feature);

        LinearLayout linearLayout = rootView.findViewById(R.id.ll_content_news);
        gotItButton = rootView.findViewById(R.id.btn_got_it);
        moreDetailsButton = rootView.findViewById(R.id.btn_more_details);

        backgroundImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickCount++;
                if (clickCount >= 2) {
                    openMainActivity();
                    finish();
                }
            }
        });

        settingsLinkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the app is already in the foreground, no activity starts and the card just
                // closes. Otherwise MainActivity opens with the OPEN_APP_SETTINGS extra, and
                // CLEAR_TOP removes any activities above an existing MainActivity in its task.
                if (!BaseApplication.isInForeground()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }

                finish();
            }
        });

        gotItButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calling onDestroy directly takes the overlay off screen before finish and before
                // MainActivity opens. When the system later runs onDestroy again, the repeat
                // removal fails and the catch there absorbs it.
                onDestroy();
                finish();
                openMainActivity();
            }
        });
    }
}
