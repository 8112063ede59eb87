/*
 * Fills one ListView row per DataDay, turning each day's raw readings into labelled text. getView
 * either inflates a fresh row or reuses a recycled one. A fresh row has its child views cached in
 * a DetailViewHolder stored as the row's tag; a recycled row returns its holder from that tag.
 * Every field is then rewritten for the current position. Temperatures follow the Fahrenheit flag
 * given at construction, while wind speed, precipitation and pressure follow integer unit keys
 * read from PreferenceHelper on every call, each mapped to a WeatherUtils conversion. The date
 * line uses the stored time zone id, while the time line uses the stored offset.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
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
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ForecastDetailAdapter extends BaseAdapter {

	private Activity activity;
	private ArrayList<DataDay> days;
	/**
	 * Passed to WeatherUtils.formatDate for the date line; the time line uses timeZoneOffset
	 * through DateFormatter instead.
	 */
	private String timeZoneId = "";
	private boolean useFahrenheit;

	private int timeZoneOffset = 0;

	/**
	 * The list is kept by reference and read on each getCount and getView, so changes made to it
	 * later show once the adapter is told with notifyDataSetChanged.
	 */
	public ForecastDetailAdapter(Activity activity, ArrayList<DataDay> days, String timeZoneId, int timeZoneOffset,
			boolean useFahrenheit, boolean use12Hour, boolean displayTimeZone) {
		this.activity = activity;
		this.days = days;
		this.timeZoneId = timeZoneId;
		this.timeZoneOffset = timeZoneOffset;
		this.useFahrenheit = useFahrenheit;
	}

	@Override
	public int getCount() {

		return days.size();
	}

	@Override
	public Object getItem(int position) {

		return days.get(position);
	}

	/**
	 * Ids equal positions, so an id follows the slot in the list rather than the DataDay in it.
	 */
	@Override
	public long getItemId(int position) {

		return position;
	}

	/**
	 * Every row reports type 0, so the list may recycle any row into any position.
	 */
	@Override
	public int getItemViewType(int position) {

		return 0;
	}

	@SuppressLint("SetTextI18n")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder holder = null;
		View itemView = convertView;

		// A null convertView means no row is available to reuse: inflate the layout and look up
		// each child view once, so later binds of this row skip findViewById.
		if (convertView == null) {
			holder = new DetailViewHolder();

			LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = vi.inflate(R.layout.item_list_details_wethear, null);

			holder.timeHourView = itemView.findViewById(R.id.tvTimeHour);
			holder.dateView = itemView.findViewById(R.id.tvDateHourly);
			holder.humidityView = itemView.findViewById(R.id.tvHumidity);
			holder.precipitationView = itemView.findViewById(R.id.tvPrecipitation);
			holder.windSpeedView = itemView.findViewById(R.id.tvWidSpeed);
			holder.precipProbabilityView = itemView.findViewById(R.id.tvPrecipProbability);
			holder.uvIndexView = itemView.findViewById(R.id.tvUvIndex);
			holder.windChillView = itemView.findViewById(R.id.tvWillChill);
			holder.dewPointView = itemView.findViewById(R.id.tvDewPoint);
			holder.cloudCoverView = itemView.findViewById(R.id.tvCloudCover);
			holder.pressureView = itemView.findViewById(R.id.tvPressure);

			holder.weatherIcon = itemView.findViewById(R.id.ivWeather);
			holder.temperatureView = itemView.findViewById(R.id.tvTemperature);
			holder.minTemperatureView = itemView.findViewById(R.id.tvMinTemperature);
			holder.maxTemperatureView = itemView.findViewById(R.id.tvMaxTemperature);
			holder.windDirectionView = itemView.findViewById(R.id.tvWindDrect);

			holder.dayView = itemView.findViewById(R.id.tvDay);
			TextView typeTemperatureLbl = itemView.findViewById(R.id.tvTypeTemperature);

			holder.temperatureLayout = itemView.findViewById(R.id.llTemperature);
			holder.minMaxLayout = itemView.findViewById(R.id.llMinMaxTemperature);

			holder.blurView = itemView.findViewById(R.id.img_blur);

			// The holder rides on the row as its tag; the else branch depends on this to recover
			// it when the row comes back as convertView.
			itemView.setTag(holder);
		} else {
			holder = (DetailViewHolder) convertView.getTag();
			Log.d("holder", "" + convertView.getTag());
		}
		// Recycled rows keep whatever an earlier position left behind, so visibility is reset on
		// every call, not only after inflating.
		holder.blurView.setVisibility(View.GONE);
		holder.dateView.setVisibility(View.VISIBLE);

		DataDay day = (DataDay) getItem(position);

		holder.dayView.setVisibility(View.VISIBLE);

		holder.temperatureLayout.setVisibility(View.GONE);
		holder.minMaxLayout.setVisibility(View.VISIBLE);

		// When useFahrenheit is set, source temperatures are shown unconverted. Otherwise each one goes
		// through WeatherUtils.convertTemperature. The wind chill text uses the apparent maximum.
		if (useFahrenheit) {
			holder.windChillView.setText(activity.getText(R.string.details_weather_wind_chill) + " "
					+ String.valueOf(Math.round(day.getApparentTemperatureMax())));
			holder.dewPointView
					.setText(activity.getString(R.string.DewPoint) + ": " + Math.round(day.getDewPoint()));

			holder.maxTemperatureView.setText(String.valueOf(Math.round(day.getTemperatureMax())));
			holder.minTemperatureView.setText(String.valueOf(Math.round(day.getTemperatureMin())));
		} else {
			holder.windChillView.setText(activity.getText(R.string.details_weather_wind_chill) + " "
					+ String.valueOf(Math.round(WeatherUtils.convertTemperature(day.getApparentTemperatureMax()))));
			holder.dewPointView.setText(activity.getString(R.string.DewPoint) + ": "
					+ Math.round(WeatherUtils.convertTemperature(day.getDewPoint())));

			holder.maxTemperatureView.setText(String.valueOf(Math.round(WeatherUtils.convertTemperature(day.getTemperatureMax()))));
			holder.minTemperatureView.setText(String.valueOf(Math.round(WeatherUtils.convertTemperature(day.getTemperatureMin()))));
		}

		// Unit keys are read on each bind, so a changed preference shows on rows drawn afterwards.
		// Wind: 0, also the default, converts with WeatherUtils.mphToKmh. 1 prints the stored
		// value rounded, with a literal mi/h suffix. Any other value uses WeatherUtils.mphToMps.
		int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", activity, 0);
		if (windUnit == 0) {
			holder.windSpeedView
					.setText(
							activity.getString(R.string.details_weather_wind_speed) + " "
									+ Math.round(WeatherUtils.mphToKmh(day.getWindSpeed()))
									+ " "
									+ activity.getString(R.string.distance_km));
		} else if (windUnit == 1) {
			holder.windSpeedView
					.setText(activity.getString(R.string.details_weather_wind_speed) + " "
							+ Math.round(day.getWindSpeed()) + " mi/h");
		} else {
			holder.windSpeedView
					.setText(
							activity.getString(R.string.details_weather_wind_speed) + " "
									+ Math.round(WeatherUtils.mphToMps(day.getWindSpeed()))
									+ " "
									+ activity.getString(R.string.distance_mpers));
		}

		// Precipitation 0, the default, converts with WeatherUtils.inchToMm and formats with up to
		// six decimals, dropping trailing zeros, so 1.50 prints as 1.5 and 2.0 as 2. Any other
		// value prints the raw figure with exactly four decimals in the default locale, so 0.5
		// prints as 0.5000.
		int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", activity, 0);
		if (precipUnit == 0) {
			DecimalFormat df = new DecimalFormat("#.######");
			holder.precipitationView
					.setText(
							activity.getString(R.string.details_weather_precipitation) + " "
									+ df.format(WeatherUtils.inchToMm(day.getPrecipIntensity()))
									+ " "
									+ activity.getString(R.string.mm_str));
		} else {
			holder.precipitationView
					.setText(
							activity.getString(R.string.details_weather_precipitation)
									+ " " + String.format("%.4f", day.getPrecipIntensity()) + " "
									+ activity.getString(R.string.inch_str));

		}
		// Cloud cover and humidity are treated as fractions, scaled to percent and rounded: 0.37
		// becomes 37%, and 0.845 becomes 85% because Math.round rounds halves up.
		holder.cloudCoverView
				.setText(activity.getText(R.string.lbl_cloud_cover)
						+ " " + Math.round(day.getCloudCover() * 100.0) + "%");

		String dateStr = WeatherUtils.formatDate(day.getTime(), timeZoneId, activity);
		// The day label is cleared rather than hidden, and the formatted date goes into dateView.
		holder.dayView.setText("");
		holder.dateView.setText(dateStr);

		// The timestamp is multiplied by 1000L, turning seconds into milliseconds in long
		// arithmetic, then formatted with timeZoneOffset.
		holder.timeHourView.setText(DateFormatter.formatTime(day.getTime() * 1000L, timeZoneOffset, activity));

		holder.humidityView.setText(
				activity.getString(R.string.details_weather_humidity) + " " + Math.round(day.getHumidity() * 100.0)
						+ "%");

		// A type equal to snow, ignoring case, selects HomeFragment's snow label; a null or any
		// other type selects the rain label. For example, probability 0.3 with type Snow gives the
		// snow label followed by ": 30%". Any exception while building either text falls back to
		// the generic precipitation-probability string.
		try {
			if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
				holder.precipProbabilityView
						.setText(
								HomeFragment.snowChanceLabel
										+ ": "
										+ Math.round(day.getPrecipProbability() * 100.0)
										+ "%");
			} else {
				holder.precipProbabilityView
						.setText(
								HomeFragment.rainChanceLabel
										+ ": "
										+ Math.round(day.getPrecipProbability() * 100.0)
										+ "%");
			}

		} catch (Exception ex) {
			holder.precipProbabilityView.setText(activity.getText(R.string.precip_probability_str)
					+ " " + Math.round(day.getPrecipProbability() * 100.0) + "%");

		}

		// The UV index is appended as it is, without rounding.
		holder.uvIndexView.setText(activity.getString(R.string.uv_index_str) + " " + day.getUvIndex());

		// Pressure defaults to 1, unlike the other unit keys. 0 appends WeatherUtils.hpaToMmHg, 1
		// the raw value rounded with hPa, 2 WeatherUtils.hpaToAtm, and any other value
		// WeatherUtils.hpaToMbar. Only the hPa case is rounded here; the others print whatever the
		// converter returns.
		int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", activity, 1);
		if (pressureUnit == 0) {
			holder.pressureView
					.setText(
							activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMmHg(day.getPressure())
									+ " " + activity.getString(R.string.mmhg_str));
		} else if (pressureUnit == 1) {
			holder.pressureView
					.setText(
							activity.getString(R.string.details_weather_pressure) + " " + Math.round(day.getPressure()) + " "
									+ activity.getString(R.string.hpa_str));
		} else if (pressureUnit == 2) {
			holder.pressureView
					.setText(
							activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToAtm(day.getPressure())
									+ " " + activity.getString(R.string.atm_str));

		} else {
			holder.pressureView
					.setText(
							activity.getString(R.string.details_weather_pressure) + " " + WeatherUtils.hpaToMbar(day.getPressure())
									+ " " + activity.getString(R.string.mbar_str));

		}

		// The single temperature view stays hidden; the row shows the min/max layout made visible
		// earlier instead.
		holder.temperatureView.setVisibility(View.GONE);
		holder.weatherIcon.setImageResource(WeatherUtils.getDayIconResource(day.getIcon()));

		holder.windDirectionView.setText(activity.getString(R.string.details_weather_wind_direct) + " "
				+ WeatherUtils.getWindDirection(day.getWindBearing(), activity));

		return itemView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * Field cache of one row's child views, filled once when the row is inflated and reused on
	 * every later getView for that row.
	 */
	public class DetailViewHolder {
		TextView timeHourView;
		TextView dateView;
		TextView humidityView;
		TextView precipitationView;
		TextView windSpeedView;
		TextView windChillView;
		TextView dewPointView;
		TextView precipProbabilityView;
		TextView uvIndexView;
		TextView cloudCoverView;
		TextView pressureView;
		TextView temperatureView;
		TextView minTemperatureView;
		TextView maxTemperatureView;
		TextView windDirectionView;
		TextView dayView;
		ImageView weatherIcon;
		LinearLayout temperatureLayout;
		LinearLayout minMaxLayout;
		View blurView;
	}

}
