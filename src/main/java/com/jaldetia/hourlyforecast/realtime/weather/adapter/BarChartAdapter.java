/*
 * Binds daily chart rows. Each row shows an item's min and max as text, plus a bar whose height
 * comes from the item's progress measured against progressMax.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.models.BarChartItem;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class BarChartAdapter extends RecyclerView.Adapter<BarChartAdapter.BarChartViewHolder> {
  private Context context;
  private List<BarChartItem> items;

  public BarChartAdapter(Context context, List<BarChartItem> items) {
    this.context = context;
    this.items = items;
  }

  @Override
  public BarChartAdapter.BarChartViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new BarChartAdapter.BarChartViewHolder(
            LayoutInflater.from(this.context).inflate(R.layout.item_chart_daily, parent, false));
  }

  @Override
  public void onBindViewHolder(BarChartViewHolder holder, int position) {
    // Each value is built with a leading space that trim removes again before the text is set.
    StringBuilder minTemp = new StringBuilder();
    StringBuilder maxTemp = new StringBuilder();
    minTemp.append(" ");
    minTemp.append(this.items.get(position).min);
    maxTemp.append(" ");
    maxTemp.append(this.items.get(position).max);
    // On API 21 and above a suffix character follows each value.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      minTemp.append("\u1D52");
      maxTemp.append("\u1D52");
    }
    holder.minTemp.setText(minTemp.toString().trim());
    holder.maxTemp.setText(maxTemp.toString().trim());
    setBarHeight(
            holder.icon,
            this.items.get(position));
  }

  @Override
  public int getItemCount() {
    return this.items.size();
  }

  // Scales the bar to a share of 165dp given by progress / progressMax
  private void setBarHeight(View icon, BarChartItem item) {
    try {
      LinearLayout.LayoutParams layoutParams =
              ((LinearLayout.LayoutParams) icon.getLayoutParams());
      // Multiplies the 165dp height in pixels by progress before dividing by progressMax, so 330px
      // at 3 of 5 gives 198px.
      layoutParams.height =
              UtilsLib.convertDPtoPixel(this.context, 165) * item.progress / item.progressMax;
      icon.setLayoutParams(layoutParams);
    } catch (Exception e) {
      DebugLog.loge(e);
    }
  }

  /**
   * Holds the two temperature labels and the bar image of one row, looked up once when the row is
   * created.
   */
  public class BarChartViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView maxTemp;
    public TextView minTemp;

    public BarChartViewHolder(View itemView) {
      super(itemView);
      this.maxTemp = itemView.findViewById(R.id.tv_temp_max);
      this.minTemp = itemView.findViewById(R.id.tv_temp_min);
      this.icon = itemView.findViewById(R.id.iv_chart_item_daily);
    }
  }
}
