/*
 * Lists address search results through a BaseAdapter, showing each formatted address and reporting
 * taps to the item click listener with the row position.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;

import java.util.ArrayList;

public class SearchLocationAdapter extends BaseAdapter {
  private Context context;
  private ArrayList<Address> addresses;
  private ItemClickListener itemClickListener;

  public SearchLocationAdapter(Context context, ArrayList<Address> addresses,
                               ItemClickListener itemClickListener) {
    this.context = context;
    this.addresses = addresses;
    this.itemClickListener = itemClickListener;
  }

  @Override
  public int getCount() {
    return this.addresses.size();
  }

  @Override
  public Object getItem(int position) {
    return this.addresses.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The row position serves as the id, so ids change when the list changes.
    return position;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View vi = convertView;
    final SearchViewHolder holder;
    // A new row is inflated only when there is no view to reuse; its looked-up views are stored in
    // the tag, so reused rows skip findViewById.
    if (vi == null) {
      holder = new SearchViewHolder();
      LayoutInflater inflater = (LayoutInflater) context
              .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      // Inflated with no parent, so the root view's layout attributes are not applied against one.
      vi = inflater.inflate(R.layout.item_search_location, null);
      holder.addressText = vi.findViewById(R.id.tv_info_location_search);
      holder.container = vi.findViewById(R.id.ll_item_search);
      vi.setTag(holder);
    } else {
      holder = (SearchViewHolder) vi.getTag();
    }
    Address address = this.addresses.get(position);
    holder.addressText.setText(address.getFormatted_address());
    // The listener is set again on every call so that a reused row reports its current position.
    holder.container.
            setOnClickListener(view -> {
      itemClickListener.onItemClick(view, position, false);
    });
    return vi;
  }

  public class SearchViewHolder {
    TextView addressText;
    LinearLayout container;
  }
}
