/*
 * Binds a list of hourly weather records to reusable detail rows in an AdapterView. The
 * temperature scale, clock format and zone offset are fixed when the adapter is built. The wind,
 * precipitation and pressure units are read from preferences on every getView call, so each rebind
 * shows the current preference. getView inflates a row only when no recycled view is supplied,
 * caches its child views in a ViewHolder stored as the view's tag, then fills text, icon and
 * visibility from the DataHour at that position, formatting through WeatherUtils and
 * DateFormatter.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.HomeFragment;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HourlyForecastAdapter2 extends BaseAdapter {

    /**
     * The list is kept by reference, and getCount and getItem read it directly, so size changes
     * must be followed by notifying the host as BaseAdapter requires.
     */
    private ArrayList<DataHour> hours;
    private Activity activity;

    /**
     * The hour text and the date text both use this offset, so they always render in the same
     * zone.
     */
    private int timeZoneOffset = 0;
    private boolean useFahrenheit;
    private boolean use12HourFormat;

    public HourlyForecastAdapter2(Activity activity, ArrayList<DataHour> hours, String timeZoneId,
                                 int timeZoneOffset, boolean useFahrenheit,
                                 boolean isKmDistance, boolean use12HourFormat) {
        this.activity = activity;
        this.hours = hours;
        this.timeZoneOffset = timeZoneOffset;
        this.useFahrenheit = useFahrenheit;
        this.use12HourFormat = use12HourFormat;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return hours.size();
    }

    @Override
    public Object getItem(int position) {
        return hours.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only stays tied to one record while the list
        // order is unchanged.
        return position;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and the findViewById lookups happen only for a new row; recycled rows reuse
        // the holder from their tag.
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) activity.getSystemService("layout_inflater")).inflate(R.layout.item_list_details_wethear, null);
            holder.hourText = convertView.findViewById(R.id.tvTimeHour);
            holder.dateText = convertView.findViewById(R.id.tvDateHourly);
            holder.humidityText = convertView.findViewById(R.id.tvHumidity);
            holder.precipitationText = convertView.findViewById(R.id.tvPrecipitation);
            holder.windSpeedText = convertView.findViewById(R.id.tvWidSpeed);
            holder.precipProbabilityText = convertView.findViewById(R.id.tvPrecipProbability);
            holder.uvIndexText = convertView.findViewById(R.id.tvUvIndex);
            holder.windChillText = convertView.findViewById(R.id.tvWillChill);
            holder.dewPointText = convertView.findViewById(R.id.tvDewPoint);
            holder.cloudCoverText = convertView.findViewById(R.id.tvCloudCover);
            holder.pressureText = convertView.findViewById(R.id.tvPressure);
            holder.iconImage = convertView.findViewById(R.id.ivWeather);
            holder.temperatureText = convertView.findViewById(R.id.tvTemperature);
            TextView minTemperatureText = convertView.findViewById(R.id.tvMinTemperature);
            TextView maxTemperatureText = convertView.findViewById(R.id.tvMaxTemperature);
            holder.windDirectionText = convertView.findViewById(R.id.tvWindDrect);
            holder.dayText = convertView.findViewById(R.id.tvDay);
            holder.unitLabel = convertView.findViewById(R.id.tvTypeTemperature);
            holder.temperatureLayout = convertView.findViewById(R.id.llTemperature);
            holder.minMaxLayout = convertView.findViewById(R.id.llMinMaxTemperature);
            holder.blurView = convertView.findViewById(R.id.img_blur);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Visibility is set on every bind, not just at inflation, so a recycled row always ends in
        // the hourly state: blur and day hidden, date and single temperature shown, min/max
        // hidden.
        holder.blurView.setVisibility(View.GONE);
        holder.dateText.setVisibility(View.VISIBLE);

        DataHour hour = (DataHour) getItem(pos);
        holder.dayText.setVisibility(View.GONE);

        holder.temperatureLayout.setVisibility(View.VISIBLE);
        holder.minMaxLayout.setVisibility(View.GONE);
        // With Fahrenheit the stored values are only rounded; otherwise each first passes through
        // WeatherUtils.convertTemperature, and the unit label is set to match in both branches.
        if (useFahrenheit) {
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(hour.getDewPoint())));
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(hour.getApparentTemperature())));
            holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));
            holder.unitLabel.setText("F");
        } else {
            holder.dewPointText.setText(activity.getString(R.string.DewPoint) + ": " + String.valueOf(Math.round(WeatherUtils.convertTemperature(hour.getDewPoint()))));
            holder.windChillText.setText(activity.getText(R.string.details_weather_wind_chill) + " " + String.valueOf(Math.round(WeatherUtils.convertTemperature(hour.getApparentTemperature()))));
            holder.temperatureText.setText(String.valueOf(Math.round(WeatherUtils.convertTemperature(hour.getTemperature()))));
            holder.unitLabel.setText("C");
        }

        // The preference defaults to 0. A value of 0 converts to km/h, 1 shows the stored speed
        // with a mi/h suffix, and any other value uses the metres-per-second conversion.
        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
        if (windSpeedUnit == 0) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.convertWindSpeedKmh(hour.getWindSpeed())) + " " + activity.getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(hour.getWindSpeed()) + " mi/h");
        } else {
            holder.windSpeedText.setText(activity.getString(R.string.details_weather_wind_speed) + " " + Math.round(WeatherUtils.convertWindSpeedMps(hour.getWindSpeed())) + " " + activity.getString(R.string.distance_mpers));
        }

        if (PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0) == 0) {
            // The pattern keeps up to six decimals and drops trailing zeros, e.g. 0.25 gives
            // "0.25" and 2.0 gives "2".
            DecimalFormat df = new DecimalFormat("#.######");
            String precipitation = activity.getString(R.string.details_weather_precipitation) + " " + df.format(WeatherUtils.convertPrecipitation(hour.getPrecipIntensity())) + " " + activity.getString(R.string.mm_str);
            holder.precipitationText.setText(precipitation);
        } else {
            // The inch branch always shows four decimals from the unconverted value, e.g. 0.25
            // gives "0.2500", using the default locale's decimal separator.
            holder.precipitationText.setText(activity.getString(R.string.details_weather_precipitation) + " " + String.format("%.4f", hour.getPrecipIntensity()) + " " + activity.getString(R.string.inch_str));
        }

        if (!use12HourFormat) {
            // Multiplying seconds by 1000L keeps the millisecond value in long arithmetic, e.g.
            // 1,700,000,000 becomes 1,700,000,000,000, which is beyond the int range.
            holder.hourText.setText(DateFormatter.formatInZone(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
        } else {
            // Every period is stripped from the 12-hour result, so an AM/PM marker that a locale
            // writes with periods appears without them.
            holder.hourText.setText(DateFormatter.formatInZone(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a").replaceAll("\\.", ""));
        }

        holder.dateText.setText(DateFormatter.formatLongDate(hour.getTime() * 1000L, timeZoneOffset, activity));

        // Fractions are scaled to percent and rounded, e.g. 0.426 gives 43 and the text ends in
        // "43%".
        holder.cloudCoverText.setText(activity.getText(R.string.lbl_cloud_cover) + " " + Math.round(hour.getCloudCover() * 100.0) + "%");
        holder.humidityText.setText(activity.getString(R.string.details_weather_humidity) + " " + Math.round(hour.getHumidity() * 100.0) + "%");


        try {
            // A null type or any type other than "snow" (checked case-insensitively) uses the rain
            // label; "Snow" or "SNOW" uses the snow label.
            if (hour.getPrecipType() == null || !hour.getPrecipType().toLowerCase().equals("snow")) {
                holder.precipProbabilityText.setText(HomeFragment.rainChanceLabel + ": " + Math.round(hour.getPrecipProbability() * 100.0) + "%");
            } else {
                holder.precipProbabilityText.setText(HomeFragment.snowChanceLabel + ": " + Math.round(hour.getPrecipProbability() * 100.0) + "%");
            }
        } catch (Exception e) {
            // This branch runs only if building the typed label throws; the generic label still
            // shows the same rounded percentage.
            holder.precipProbabilityText.setText(activity.getText(R.string.precip_probability_str) + " " + Math.round(hour.getPrecipProbability() * 100.0) + "%");
        }

        // The UV index is appended as returned, with no rounding or scaling.
        holder.uvIndexText.setText(activity.getString(R.string.uv_index_str) + " " + hour.getUvIndex());

        // Unlike the other unit preferences this one defaults to 1: 0 is mmHg, 1 is the stored
        // value rounded as hPa, 2 is atm, and anything else is mbar.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
        if (pressureUnit == 0) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureMmHg(hour.getPressure()) + " " + activity.getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + Math.round(hour.getPressure()) + " " + activity.getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureAtm(hour.getPressure()) + " " + activity.getString(R.string.atm_str));
        } else {
            holder.pressureText.setText(activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.convertPressureMbar(hour.getPressure()) + " " + activity.getString(R.string.mbar_str));
        }

        holder.iconImage.setImageResource(WeatherUtils.getWeatherIcon(hour.getIcon()));
        holder.windDirectionText.setText(activity.getString(R.string.details_weather_wind_direct) + " " + WeatherUtils.getWindDirection(hour.getWindBearing(), activity));


        return convertView;
    }

    /**
     * Holds one inflated row's child views; it is created once per inflation and read back from
     * the row's tag on reuse.
     */
    public class ViewHolder {
        TextView dayText;
        View blurView;

        TextView cloudCoverText,dewPointText,windChillText;
        TextView humidityText;
        TextView precipitationText;
        TextView windSpeedText;
        TextView precipProbabilityText;
        TextView uvIndexText;
        TextView pressureText;
        TextView hourText;
        ImageView iconImage;

        TextView dateText;
        TextView temperatureText;
        TextView unitLabel;
        TextView windDirectionText;
        LinearLayout temperatureLayout;
        LinearLayout minMaxLayout;
    }
}
