/*
 * Builds and shows a floating card with current weather for the first saved address, read from
 * local storage. show inflates the layout, binds views through ButterKnife, and builds the
 * turn-off hint with a settings link. It then configures a titleless, transparent system-alert
 * Dialog and fills it through updateWeatherContent before displaying it. If filling fails, the
 * dialog field is cleared and nothing appears. Button handlers dismiss the card and may open
 * MainActivity, while addAdView and adjustBackgroundHeight resize the background image for an
 * optional banner.
 */
package com.jaldetia.hourlyforecast.realtime.weather.news;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jrummyapps.android.util.HtmlBuilder;

import com.google.android.gms.ads.AdView;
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
import com.jaldetia.hourlyforecast.realtime.weather.service.LockScreen;
import com.jaldetia.hourlyforecast.realtime.weather.weather.customview.TextViewIos;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WeatherNewsDialog {
    /**
     * View fields are package-private so the generated WeatherNewsDialog_ViewBinding can assign
     * them; all are null after unbind.
     */
    ImageView ivBackgroundWeatherNews;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTypeTemperature;
    ImageView ivSummary;
    TextView tvSummary;
    TextView tvWind;
    TextView tvRainProbability;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvLinkToAppSettings;
    LinearLayout llAdsWeatherNews;
    LinearLayout llTurnOffFeature;
    LinearLayout llContentNews;
    CardView containerWeatherNews;
    private Context context;
    private Dialog dialog;
    private WeatherEntity weatherEntity;
    private Address address;
    private Currently currently;
    private Unbinder unbinder;
    /**
     * Milliseconds added when formatting the displayed date and time; recomputed on every
     * updateWeatherContent.
     */
    private int timeOffset = 0;
    /**
     * Counts taps on the background image and is never reset, so the second tap at any point in
     * the dialog's life opens the app.
     */
    int clickCount = 0;

    /**
     * Stops LockScreen only if it is running, and swallows failures so the button action still
     * completes.
     */
    private void stopLockScreen() {
        if (WeatherUtils.isServiceRunning(context, LockScreen.class)) {
            try {
                context.stopService(new Intent(context, LockScreen.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The reference is cleared after dismissing, so a second call does nothing. Before the dialog
     * is shown, clearing it keeps show from showing it.
     */
    private void dismissDialog() {
        // The reference is cleared after dismissing, so a second call does nothing.
        if (this.dialog != null) {
            this.dialog.dismiss();
            this.dialog = null;
        }
    }

    private void openMainActivity() {
        stopLockScreen();
        // show only when is not foreground
        if (!BaseApplication.isInForeground()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }


    /**
     * The content area is 255 dp, or 285 dp while the turn-off description is still shown (first
     * 10 displays) to fit that extra text; the card is fixed at 326 dp wide. Each value is
     * converted to pixels for the current density.
     */
    private void adjustLayoutSizes() {
        int contentHeightDp = 255;
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            contentHeightDp = 285;
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContentNews.getLayoutParams();
        params.height = UtilsLib.convertDPtoPixel(context, contentHeightDp);
        llContentNews.setLayoutParams(params);
        RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) containerWeatherNews.getLayoutParams();
        cardParams.width = UtilsLib.convertDPtoPixel(context, 326);
        containerWeatherNews.setLayoutParams(cardParams);
    }

    /**
     * Order matters: views must be bound before the link text is set and before
     * updateWeatherContent reads them, and content is filled before show so a failed load never
     * appears. Any exception is only logged.
     */
    public void show(Context context, DialogInterface.OnDismissListener onDismissListener) {
        try {
            this.context = context;
            View customView = LayoutInflater.from(context).inflate(R.layout.view_weather_news, null);
            // Goes through the generated WeatherNewsDialog_ViewBinding, which also wires the four
            // click handlers.
            this.unbinder = ButterKnife.bind(this, customView);

            // Turn-off description followed by the app settings link
            HtmlBuilder link = new HtmlBuilder();

            HtmlBuilder.Font descriptionFont = link.font();
            descriptionFont.color(Color.WHITE);
            descriptionFont.text(context.getString(R.string.lbl_turn_off_feature_description));
            descriptionFont.close().append(" ");

            link.u();

            HtmlBuilder.Font settingsLinkFont = link.font();
            settingsLinkFont.color(Color.parseColor("#42A8D0"));
            settingsLinkFont.text(context.getString(R.string.lbl_app_settings));
            settingsLinkFont.close();

            // From API 24 the flags overload is used; legacy mode parses the same way as the older
            // single-argument call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.tvLinkToAppSettings.setText(Html.fromHtml(link.toString(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                this.tvLinkToAppSettings.setText(Html.fromHtml(link.toString()));
            }

            this.dialog = new Dialog(this.context);
            this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, so back presses and outside touches do not close it; only the
            // buttons and background taps do.
            this.dialog.setCancelable(false);
            this.dialog.setContentView(customView);
            // The system alert window type lets a non-Activity context, such as the calling
            // service, display the card.
            this.dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            this.dialog.setOnDismissListener(onDismissListener);

            WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
            // Copies the current window attributes so that only width, height and gravity change.
            dialogParams.copyFrom(this.dialog.getWindow().getAttributes());
            dialogParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            dialogParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialogParams.gravity = Gravity.CENTER;
            this.dialog.getWindow().setAttributes(dialogParams);

            updateWeatherContent();
            // updateWeatherContent clears dialog when there is no address or the data cannot be
            // read; returning here skips both showing and the counters below.
            if (this.dialog == null) {
                return;
            }

            this.dialog.show();
            if (WeatherNewsSettings.shouldShowTurnOffDescription(this.context)) {
                this.llTurnOffFeature.setVisibility(View.VISIBLE);
            } else {
                this.llTurnOffFeature.setVisibility(View.GONE);
            }

            // Each display counts toward the 10 after which the turn-off description is hidden,
            // and today's date is recorded.
            WeatherNewsSettings.incrementTurnOffCount(this.context);
            WeatherNewsSettings.saveWeatherNewsShownDate(this.context);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();

    }

    /**
     * Delegates to the binding, whose unbind throws IllegalStateException if it runs a second
     * time.
     */
    public void unbind() {
        if (unbinder != null) {
            this.unbinder.unbind();
        }
    }

    /**
     * Only the second background tap acts: the first makes clickCount 1 and does nothing, the
     * second makes it 2, opens MainActivity and closes the card.
     */
    void onClickContainer() {
        ++clickCount;

        if (clickCount >= 2) {
            openMainActivity();
            dismissDialog();
        }
    }

    void onGotIt() {
        dismissDialog();
    }

    /**
     * Same outcome as the second background tap.
     */
    void onMoreDetails() {
        openMainActivity();
        dismissDialog();
    }

    /**
     * Dismisses first, then launches MainActivity with an OPEN_APP_SETTINGS extra, but only when
     * the app is not already in front.
     */
    void onOpenAppSettings() {
        stopLockScreen();
        dismissDialog();
        // show only when is not foreground
        if (!BaseApplication.isInForeground()) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }


    }

    /**
     * Null means no banner; otherwise the banner is attached and the background grows by 103 dp so
     * it sits behind it.
     */
    public void addAdView(AdView adView) {
        if (adView != null) {
            AdHelper.attachBanner(llAdsWeatherNews, adView);
            adjustBackgroundHeight(103);
        }
    }

    /**
     * Height in dp is the base plus the extra. With the turn-off description still shown and an ad
     * attached, that is 285 + 103 = 388 dp. After ten displays and no ad, it is 255 + 0 = 255 dp.
     */
    public void adjustBackgroundHeight(int addHeightDp) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) ivBackgroundWeatherNews.getLayoutParams();
        int baseHeightDp = 255;
        if (WeatherNewsSettings.shouldShowTurnOffDescription(context)) {
            baseHeightDp = 285;
        }
        params.height = UtilsLib.convertDPtoPixel(context, baseHeightDp + addHeightDp);
        ivBackgroundWeatherNews.setLayoutParams(params);
    }

    public void updateWeatherContent() {
        // Hidden until every value is read, so a failure never shows a half-filled card; any
        // exception, such as missing current or daily data, dismisses the dialog.
        containerWeatherNews.setVisibility(View.GONE);
        adjustLayoutSizes();
        List<Address> list = ApplicationModules.getAddressList(context);

        if (list == null || list.isEmpty()) {
            dismissDialog();
            return;
        }
        try {
            address = list.get(0);
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
            currently = weatherEntity.getCurrently();
            DataDay dailyData = weatherEntity.getDaily().getData().get(0);

            containerWeatherNews.setVisibility(View.VISIBLE);

            try {
                // The stored offset is in hours and may be fractional: "5.5" gives 5.5 × 3,600,000
                // = 19,800,000 ms. A non-numeric value keeps the previous offset, but both
                // branches below replace it anyway.
                this.timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60F * 60F * 1000F);
            } catch (NumberFormatException ignored) {
            }

            // For the device's own location the device time zone is used; for other addresses the
            // entity's named time zone is used. Either way timeOffset ends as that zone's raw
            // offset plus daylight saving when it applies right now.
            if (address.isCurrentAddress) {
                int timeZoneOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    timeZoneOffset += TimeZone.getDefault().getDSTSavings();
                }

                if (timeOffset != timeZoneOffset) {
                    timeOffset = timeZoneOffset;
                }

            } else {
                TimeZone weatherTimeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int timeZoneOffset = weatherTimeZone.getRawOffset();
                if (weatherTimeZone.inDaylightTime(Calendar.getInstance().getTime())) {
                    timeZoneOffset += weatherTimeZone.getDSTSavings();
                }

                if (timeOffset != timeZoneOffset) {
                    timeOffset = timeZoneOffset;
                }
            }
            int iconResId = WeatherUtils.getSummaryIcon(currently.getIcon());

            // Update humidity if needed
            if (currently.getSummary().contains("Humid")) {
                iconResId = R.drawable.humidity;
            }

            ivBackgroundWeatherNews.setImageResource(WidgetBackgrounds.getWidgetBackground(currently.getIcon()));
            ivSummary.setImageResource(iconResId);
            tvDate.setText(DateFormatter.formatDayAndDate(context, timeOffset));
            tvHour.setText(DateFormatter.formatNowWithPattern(this.timeOffset, "HH:mm"));
            // Cleared for 24-hour mode; 12-hour mode overwrites the hour and fills in the AM/PM
            // marker.
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(DateFormatter.formatNowWithPattern(this.timeOffset, "hh:mm"));
                tvHourType.setText(DateFormatter.formatNowWithPattern(this.timeOffset, "a"));
            }
            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are treated as Fahrenheit: they are shown rounded as they are,
            // or converted to Celsius first and then rounded.
            if (WeatherUtils.isFahrenheit(context)) {
                // Fahrenheit
                tvTemperature.setText(Math.round(currently.getTemperature()) + "");
                tvMinTemperature.setText(Math.round(dailyData.getTemperatureMin()) + "");
                tvMaxTemperature.setText(Math.round(dailyData.getTemperatureMax()) + "");
                tvTypeTemperature.setText("F");
            } else {
                // Celsius
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.convertFtoC(currently.getTemperature()))));
                tvMinTemperature.setText(Math.round(WeatherUtils.convertFtoC(dailyData.getTemperatureMin())) + "");
                tvMaxTemperature.setText(Math.round(WeatherUtils.convertFtoC(dailyData.getTemperatureMax())) + "");
                tvTypeTemperature.setText("C");
            }

            String wind = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String windDirection = WeatherUtils.getWindDirection(currently.getWindBearing(), context);

            tvWind.setText(wind + ", " + windDirection);

            StringBuilder percentageText = new StringBuilder();

            if (!WeatherUtils.isPrecipTypeHidden(context, currently.getPrecipType())) {
                percentageText.append("(");
                percentageText.append(WeatherUtils.getPrecipTypeLabel(context, currently.getPrecipType()));
                percentageText.append(")");
            }
            // Probability is a fraction, so 0.35 becomes 35%. With a visible precipitation type
            // the text reads "(label) 35%"; otherwise trim removes the leading space.
            percentageText.append(" ").append(Math.round(currently.getPrecipProbability() * 100.0)).append("%");
            tvRainProbability.setText(percentageText.toString().trim());

        } catch (Exception e) {
            dismissDialog();
            e.printStackTrace();
        }

    }
}
