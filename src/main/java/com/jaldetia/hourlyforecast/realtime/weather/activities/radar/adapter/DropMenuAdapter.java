/*
 * Shows the radar types as tappable rows. It highlights the row whose type string matches the
 * selected type, ignoring case. A tap only passes the bound RadarType to the listener and does not
 * move the highlight. The owner must call setSelectedType, which rebinds every row.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.activities.radar.RadarTypeListener;
import com.jaldetia.hourlyforecast.realtime.weather.models.radar.RadarType;

import java.util.List;

public class DropMenuAdapter extends RecyclerView.Adapter<DropMenuAdapter.ItemViewHolder> {

    private Context context;
    private List<RadarType> radarTypes;
    private RadarTypeListener listener;
    /**
     * Compared with each RadarType.type in onBindViewHolder. If it is null, equalsIgnoreCase
     * returns false and no row is highlighted.
     */
    private String selectedType;

    public class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;
        ViewGroup container;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = itemView.findViewById(R.id.tv_type_map_radar);
            iconView = itemView.findViewById(R.id.iv_type_map_radar);
            container = itemView.findViewById(R.id.view_type_radar_item);
        }
    }

    public DropMenuAdapter(Context context, List<RadarType> radarTypes, RadarTypeListener listener, String selectedType) {
        this.context = context;
        this.radarTypes = radarTypes;
        this.listener = listener;
        this.selectedType = selectedType;
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same item_menu_drop layout, so a single view type of 0 is enough.
        return 0;
    }

    @Override
    public int getItemCount() {
        return radarTypes.size();
    }

    public void setSelectedType(String selectedType) {
        this.selectedType = selectedType;
        // Both the old and the new highlighted row have to be restyled, and positions are not
        // tracked, so the whole list is rebound.
        notifyDataSetChanged();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_drop, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final RadarType radarType = radarTypes.get(position);
        holder.titleView.setText(radarType.title);

        // Both branches set the icon, background and text colour, because a recycled holder still
        // carries the styling of the item it showed last.
        if (radarType.type.equalsIgnoreCase(selectedType)) {
            holder.iconView.setImageResource(radarType.iconActive);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar_active);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.black));
        } else {
            holder.iconView.setImageResource(radarType.icon);
            holder.container.setBackgroundResource(R.drawable.bg_item_drop_radar);
            holder.titleView.setTextColor(context.getResources().getColor(R.color.white));
        }

        // The click listener is replaced on every bind, so a recycled holder always reports the
        // item it is showing now, through the captured final radarType.
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onRadarTypeSelected(radarType);
            }
        });
    }
}
