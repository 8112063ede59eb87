/*
 * Lists days with a weekday label, an icon, and max and min temperatures, using the day list and
 * time zone passed to the constructor. When an item click listener is set, the label is underlined
 * and tapping it reports the row position. Tapping the row container reports to the header
 * listener instead. Each temperature is rounded to a whole number, and values from 0 to 9 get a
 * leading zero.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataDay;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ClickListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;

import java.util.ArrayList;

/**
 * One row per day, with day name, icon and max/min temperatures. Fahrenheit shows the values as
 * stored, otherwise they pass through WeatherUtils.convertTemperature.
 */
public class DayListAdapter extends RecyclerView.Adapter<DayListAdapter.DayViewHolder> {

    protected Context context;
    private ArrayList<DataDay> days;
    private String timeZone;
    private boolean useFahrenheit;
    private ClickListener headerClickListener;
    private ItemClickListener itemClickListener;

    public DayListAdapter(Context context, ArrayList<DataDay> days, String timeZone,
                          boolean useFahrenheit,
                          ClickListener headerClickListener, ItemClickListener itemClickListener) {
        this.context = context;
        this.days = days;
        this.timeZone = timeZone;
        this.useFahrenheit = useFahrenheit;
        this.headerClickListener = headerClickListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public DayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_day,
                parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DayViewHolder holder, final int position) {
        DataDay day = this.days.get(position);
        String dayText = WeatherUtils.formatDay(day.getTime(), this.timeZone,
                this.context);
        // The label is underlined only when a listener exists to receive taps on it.
        if (itemClickListener != null) {
            // API 24 and above take the mode flag; older versions use the single-argument
            // fromHtml.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.dayText.setText(
                        Html.fromHtml("<u>" + dayText + "</u>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.dayText.setText(Html.fromHtml("<u>" + dayText + "</u>"));
            }
        } else {
            holder.dayText.setText(dayText);
        }
        holder.icon.setImageResource(WeatherUtils.getIconResId(day.getIcon()));
        // Raw rounded values decide the zero padding in Fahrenheit mode. The converted ones are used
        // otherwise.
        long rawMaxTemp = Math.round(day.getTemperatureMax());
        long rawMinTemp = Math.round(day.getTemperatureMin());
        long maxTemp = Math.round(WeatherUtils.convertTemperature(day.getTemperatureMax()));
        long minTemp = Math.round(WeatherUtils.convertTemperature(day.getTemperatureMin()));
        if (this.useFahrenheit) {
            // Pads only 0 to 9, so 7.4 shows "07" and 12 shows "12"; a negative value such as -3
            // stays "-3" with no padding.
            if (rawMinTemp < 10 && rawMinTemp >= 0)
                holder.minTempText.setText("0" + Math.round(day.getTemperatureMin()));
            else
                holder.minTempText.setText("" + Math.round(day.getTemperatureMin()));

            if (rawMaxTemp < 10 && rawMaxTemp >= 0)
                holder.maxTempText.setText("0" + Math.round(day.getTemperatureMax()));
            else
                holder.maxTempText.setText("" + Math.round(day.getTemperatureMax()));
        } else {
            // The same padding applies to converted values: if convertTemperature turns a day's
            // maximum into 4.6, it rounds to 5 and shows "05".
            if (maxTemp < 10 && maxTemp >= 0)
                holder.maxTempText.setText("0"
                        + Math.round(WeatherUtils.convertTemperature(day.getTemperatureMax())));
            else
                holder.maxTempText.setText("" + Math.round(
                        WeatherUtils.convertTemperature(day.getTemperatureMax())));

            if (minTemp < 10 && minTemp >= 0)
                holder.minTempText.setText("0" + Math
                        .round(WeatherUtils.convertTemperature(day.getTemperatureMin())));
            else
                holder.minTempText.setText("" + Math
                        .round(WeatherUtils.convertTemperature(day.getTemperatureMin())));
        }
        // The header listener gets only the view and false; no position is passed.
        holder.container.setOnClickListener(view -> {
            if (DayListAdapter.this.headerClickListener != null) {
                DayListAdapter.this.headerClickListener.onViewClicked(view, false);
            }
        });
        // The position is captured at bind time and passed with false to the item listener.
        holder.dayText.setOnClickListener(view -> {
            if (DayListAdapter.this.itemClickListener != null) {
                DayListAdapter.this.itemClickListener.onItemClick(view, position, false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.days.size();
    }

    public class DayViewHolder extends RecyclerView.ViewHolder {
        public TextView dayText, maxTempText, minTempText;
        public ImageView icon;
        public RelativeLayout container;

        public DayViewHolder(final View itemView) {
            super(itemView);
            this.dayText = itemView.findViewById(R.id.tvDayItem);
            this.minTempText = itemView.findViewById(R.id.tvMinTemperature);
            this.maxTempText = itemView.findViewById(R.id.tvMaxTemperature);
            this.icon = itemView.findViewById(R.id.ivIconDay);
            this.container = itemView.findViewById(R.id.rl_day);
        }
    }
}
