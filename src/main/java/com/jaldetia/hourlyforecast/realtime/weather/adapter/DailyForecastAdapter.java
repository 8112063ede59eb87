/*
 * Binds one row per forecast day, showing a short weekday name, a weather icon and a rain or snow
 * chance. Row taps go to the item click listener with the row's position. The day's time is in
 * seconds and is formatted in the time zone given to the constructor.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;

import java.util.ArrayList;

public class DailyForecastAdapter extends RecyclerView.Adapter<DailyForecastAdapter.DailyViewHolder> {

    private Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private ItemClickListener itemClickListener;

    public DailyForecastAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                                ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DailyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DailyViewHolder(LayoutInflater
                .from(this.context)
                .inflate(R.layout.item_daily, parent, false));
    }

    @Override
    public void onBindViewHolder(DailyViewHolder holder, final int position) {
        DataDay day = this.days.get(position);
        // Times are in seconds, so they are scaled to milliseconds; "EEE" gives the abbreviated
        // weekday.
        String formattedDay = WeatherUtils.formatTime(day.getTime() * 1000L, this.timeZone, "EEE");

        holder.dayOfWeek.setText(formattedDay);
        holder.icon.setImageResource(WeatherUtils.getIconResId(day.getIcon()));
        try {
            // The probability is a fraction, so 0.374 becomes "37%".
            holder.rainChanceText.setText(
                    Math.round(day.getPrecipProbability() * 100.0) + "%");
            // A precipitation type of "snow" in any letter case picks the snow icon; null or any
            // other type picks the rain icon.
            if (day.getPrecipType() != null && day.getPrecipType().toLowerCase().equals("snow")) {
                holder.rainIcon.setImageResource(R.drawable.ic_snow_probability);
            } else {
                holder.rainIcon.setImageResource(R.drawable.ic_rain_probability);
            }
            // Set back to visible on every bind because a recycled row may have been hidden by an
            // earlier failure.
            holder.rainChanceContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.rainChanceContainer.setVisibility(View.GONE);
        }

        // The position is captured when the row is bound; if the listener is null, taps do
        // nothing.
        holder.container.setOnClickListener(view -> {
            if (this.itemClickListener != null)
                this.itemClickListener.onItemClick(view, position, false);
        });
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    public class DailyViewHolder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public RelativeLayout container;
        public TextView dayOfWeek;
        public TextView rainChanceText;
        public ImageView rainIcon;
        public LinearLayout rainChanceContainer;

        public DailyViewHolder(View itemView) {
            super(itemView);
            this.dayOfWeek = itemView.findViewById(R.id.tv_day_of_week);
            this.icon = itemView.findViewById(R.id.iv_summary);
            this.container = itemView.findViewById(R.id.rl_day_of_week);
            this.rainChanceText = itemView.findViewById(R.id.tvRainChanceValue);
            this.rainIcon = itemView.findViewById(R.id.ivIconRainChance);
            this.rainChanceContainer = itemView.findViewById(R.id.llRainChance);
        }
    }
}
