/*
 * Binds DataHour items into a RecyclerView as rows showing the hour, its weather icon and a
 * precipitation chance. The chance is the probability scaled to a whole percent. It is paired with
 * a snow or rain icon according to the precipitation type. If building it throws, the whole chance
 * block is hidden. The hour text gets a fixed width sized for the 24- or 12-hour format. Taps and
 * touches on the row go to the listeners passed to the constructor.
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
import com.utility.UtilsLib;

import java.util.ArrayList;

public class RainChanceAdapter extends RecyclerView.Adapter<RainChanceAdapter.RainChanceViewHolder> {
	private int timeZoneOffset = 0;
	protected Context context;

	private ClickListener clickListener;

	private TouchListener touchListener;

	private ArrayList<DataHour> hours;
	private boolean use12Hour;

	public RainChanceAdapter(Context context, ArrayList<DataHour> hours, int timeZoneOffset,
			boolean useFahrenheit, boolean use12Hour, ClickListener clickListener,
			TouchListener touchListener) {

		this.context = context;
		this.timeZoneOffset = timeZoneOffset;
		this.hours = hours;
		this.use12Hour = use12Hour;

		this.clickListener = clickListener;
		this.touchListener = touchListener;

	}

	@Override
	public int getItemCount() {
		return hours.size();
	}

	@Override
	public void onBindViewHolder(RainChanceViewHolder holder, final int position) {
		DataHour hour = hours.get(position);
		holder.iconView.setImageResource(WeatherUtils.getHourlyIconResource(hour.getIcon()));

		// A probability of 0.42 prints as 42%. The snow icon is chosen only for a non-null type
		// equal to snow ignoring case; any other type gets the rain icon. The block is made
		// visible on success because a recycled holder may still carry GONE from an earlier failed
		// bind.
		try {
			holder.rainChanceText
					.setText(Math.round(hour.getPrecipProbability() * 100.0) + "%");
			if (hour.getPrecipType() != null && hour.getPrecipType().toLowerCase().equals("snow")) {
				holder.rainChanceIcon.setImageResource(R.drawable.ic_snow_probability);
			} else {
				holder.rainChanceIcon.setImageResource(R.drawable.ic_rain_probability);
			}
			holder.rainChanceLayout.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			holder.rainChanceLayout.setVisibility(View.GONE);
		}

		// The cast requires hourText to sit inside a LinearLayout. Its width is then fixed per
		// format: 50dp for HH:mm and 70dp for the longer hh:mm a with its day-half marker,
		// converted to pixels by UtilsLib.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.hourText
				.getLayoutParams();

		if (!use12Hour) {
			params.width = UtilsLib.convertDPtoPixel(context, 50);
			holder.hourText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, timeZoneOffset, "HH:mm"));
		} else {
			params.width = UtilsLib.convertDPtoPixel(context, 70);
			// The 12-hour text is lowercased and stripped of periods, so "03:15 PM" becomes "03:15
			// pm".
			holder.hourText.setText(DateFormatter.formatWithPattern(hour.getTime() * 1000L, timeZoneOffset, "hh:mm a")
					.toLowerCase().replaceAll("\\.", ""));
		}
		// Setting the params again applies the changed width to the view.
		holder.hourText.setLayoutParams(params);

		holder.hourLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (clickListener != null)
					clickListener.onViewClicked(view, false);
			}
		});

		// Returning false lets the click listener still fire on the same tap. The touch listener
		// receives the position captured at this bind.
		holder.hourLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				touchListener.onItemTouch(view, position);
				return false;
			}
		});
	}

	@Override
	public RainChanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_hourly, parent, false);
		return new RainChanceViewHolder(v);
	}

	/**
	 * Holds the row's child views, looked up once when the holder is created and reused on each
	 * bind.
	 */
	public class RainChanceViewHolder extends RecyclerView.ViewHolder {
		public TextView hourText;
		public ImageView iconView;
		public TextView rainChanceText;
		public ImageView rainChanceIcon;
		public LinearLayout rainChanceLayout;
		private LinearLayout hourLayout;

		public RainChanceViewHolder(View view) {
			super(view);
			hourText = view.findViewById(R.id.tvHourItem);
			iconView = view.findViewById(R.id.ivIconHourly);
			rainChanceText = view.findViewById(R.id.tvRainChanceValue);
			rainChanceIcon = view.findViewById(R.id.ivIconRainChance);
			hourLayout = view.findViewById(R.id.ll_hour);
			rainChanceLayout = view.findViewById(R.id.llRainChance);
		}
	}

}
