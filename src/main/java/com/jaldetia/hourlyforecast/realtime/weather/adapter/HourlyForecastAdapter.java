/*
 * Binds a list of DataHour items into a RecyclerView, one item_hour_view per hour. Each bind sets
 * the hourly icon and the temperature. The temperature is shown as it is when Fahrenheit is chosen
 * and passed through WeatherUtils.convertTemperature otherwise. The hour is formatted by
 * DateFormatter in 24- or 12-hour form. The optional hideTemperature flag removes the temperature
 * and degree symbol from the layout. Taps and touches on the hour layout go to the listeners given
 * at construction, each only when that listener is not null.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.util.DateFormatter;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.TouchListener;

import java.util.ArrayList;

public class HourlyForecastAdapter extends RecyclerView.Adapter<HourlyForecastAdapter.HourViewHolder> {
	private ArrayList<DataHour> hours;
	private boolean use12Hour;
	private boolean useFahrenheit;

	private ClickListener clickListener;

	private TouchListener touchListener;

	private int timeZoneOffset = 0;
	private boolean hideTemperature = false;

	/**
	 * This constructor leaves hideTemperature false, so temperatures are shown.
	 */
	public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset,
			boolean useFahrenheit, boolean use12Hour, ClickListener clickListener,
			TouchListener touchListener) {

		this.timeZoneOffset = timeZoneOffset;
		this.hours = hours;
		this.use12Hour = use12Hour;
		this.useFahrenheit = useFahrenheit;

		this.clickListener = clickListener;
		this.touchListener = touchListener;

	}

	public HourlyForecastAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset,
			boolean useFahrenheit, boolean use12Hour, ClickListener clickListener,
			TouchListener touchListener, boolean hideTemperature) {
		this.timeZoneOffset = timeZoneOffset;
		this.hours = hours;
		this.use12Hour = use12Hour;
		this.useFahrenheit = useFahrenheit;
		this.clickListener = clickListener;
		this.touchListener = touchListener;
		this.hideTemperature = hideTemperature;
	}

	@Override
	public int getItemCount() {
		return hours.size();
	}

	@Override
	public void onBindViewHolder(HourViewHolder holder, final int position) {
		DataHour hour = hours.get(position);
		holder.iconView.setImageResource(WeatherUtils.getHourlyIconResource(hour.getIcon()));

		// When useFahrenheit is set the temperature is shown unconverted. Otherwise it goes through
		// WeatherUtils.convertTemperature.
		if (useFahrenheit) {
			holder.temperatureText.setText(String.valueOf(Math.round(hour.getTemperature())));

		} else {
			holder.temperatureText.setText(
					String.valueOf(Math.round(WeatherUtils.convertTemperature(hour.getTemperature()))));
		}
		// Visibility is written on every bind in both outcomes, so the row never relies on the
		// layout's initial state.
		if (hideTemperature) {
			holder.temperatureText.setVisibility(View.GONE);
			holder.degreeSymbol.setVisibility(View.GONE);
		} else {
			holder.temperatureText.setVisibility(View.VISIBLE);
			holder.degreeSymbol.setVisibility(View.VISIBLE);
		}

		// In 12-hour form, periods are stripped from the result, so a day-half marker such as
		// "p.m." reads "pm": "03:15 p.m." becomes "03:15 pm".
		if (!use12Hour) {
			holder.hourText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
		} else {
			holder.hourText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a")
					.replaceAll("\\.", ""));
		}

		// Clicks pass only the view and a fixed false, not the position; the touch listener below
		// is what reports the position.
		holder.hourLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (clickListener != null)
					clickListener.onViewClicked(view, false);
			}
		});

		// Returning false leaves the touch unconsumed, so the click listener above still receives
		// the same tap. The position passed on is the one captured at this bind.
		holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (touchListener != null)
					touchListener.onItemTouch(view, position);
				return false;
			}
		});
	}

	@Override
	public HourViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_hour_view, parent, false);
		return new HourViewHolder(v);
	}

	/**
	 * Looks up the row's child views once at creation, so each bind reuses them.
	 */
	public class HourViewHolder extends RecyclerView.ViewHolder {
		public TextView hourText;
		public ImageView iconView;
		public TextView temperatureText;
		private LinearLayout hourLayout;
		private TextView degreeSymbol;

		public HourViewHolder(View view) {
			super(view);
			hourText = view.findViewById(R.id.tvHourItem);
			temperatureText = view.findViewById(R.id.tvTemperature);
			iconView = view.findViewById(R.id.ivIconHourly);
			hourLayout = view.findViewById(R.id.ll_hour);
			degreeSymbol = view.findViewById(R.id.degree_symbol);
		}
	}

}
