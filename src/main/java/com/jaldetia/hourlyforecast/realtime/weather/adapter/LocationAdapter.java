/*
 * Shows saved addresses and removes them from storage in one of two modes. In normal mode each row
 * shows a delete icon that opens a confirmation dialog for that row, and tapping a row goes to the
 * item click listener. In delete mode the icon is hidden and tapping a row toggles its formatted
 * address in a selection list, highlighting selected rows. Confirming the dialog in delete mode
 * removes every selected address through Preference. Both delete paths then notify the
 * data-changed listener.
 */
package com.jaldetia.hourlyforecast.realtime.weather.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    private boolean deleteMode = false;
    private ArrayList<Address> addresses = new ArrayList<>();
    private Context context;
    private ItemClickListener itemClickListener;
    private OnDataChangedListener dataChangedListener;
    /**
     * Selection is kept by formatted address text, so rows with the same text are selected and
     * highlighted together.
     */
    private List<String> selectedAddresses = new ArrayList<>();

    public LocationAdapter(Context context,
                           ArrayList<Address> addresses,
                           boolean deleteMode,
                           ItemClickListener itemClickListener,
                           OnDataChangedListener dataChangedListener) {
        this.context = context;
        this.addresses = addresses;
        this.deleteMode = deleteMode;
        this.itemClickListener = itemClickListener;
        this.dataChangedListener = dataChangedListener;
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location,
                parent, false);
        return new LocationViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, final int position) {
        // Reset first because a recycled row may still carry the highlight of another address.
        holder.container.setBackgroundColor(Color.parseColor("#00000000"));
        if (this.deleteMode) {
            holder.deleteIcon.setVisibility(View.GONE);
            if (selectedAddresses.contains(this.addresses.get(position)
                    .getFormatted_address()))
                holder.container.setBackgroundColor(Color.parseColor("#81BEF7"));
        } else
            holder.deleteIcon.setVisibility(View.VISIBLE);
        holder.addressText.setText(this.addresses.get(position).getFormatted_address());
        // The delete icon is GONE in delete mode, so only normal-mode rows can open the dialog
        // from here.
        holder.deleteIcon.setOnClickListener(view ->
                showDeleteDialog(position));
        holder.container.setOnClickListener(view -> {
            if (deleteMode)
                toggleSelection(addresses.get(position).getFormatted_address());
            else {
                itemClickListener.onItemClick(view, position,
                        false);
            }
        });
    }

    @Override
    public int getItemCount() {
        return this.addresses.size();
    }

    private void removeItem(int position) {
        this.addresses.remove(position);
        // Storage removal uses the same position the row had in this list.
        Preference.removeDataBase(this.context, position);
        notifyItemRemoved(position);
        // Rows after the removed one are rebound so their click listeners capture their new
        // positions.
        notifyItemRangeChanged(position, addresses.size());
        dataChangedListener.onDataChanged();
    }

    /**
     * Returns the live selection list, not a copy.
     */
    public List<String> getSelected() {
        return selectedAddresses;
    }

    private void toggleSelection(String address) {
        if (!selectedAddresses.contains(address))
            selectedAddresses.add(address);
        else
            selectedAddresses.remove(address);
        // Rebinds all rows so the highlight follows the selection.
        notifyDataSetChanged();
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        // Switching delete mode on or off always starts with an empty selection, and all rows
        // rebind to show or hide the delete icon.
        selectedAddresses.clear();
        notifyDataSetChanged();
    }

    public void setSelected(List<String> addresses) {
        // Keeps the caller's list itself, so later toggles change that list too.
        this.selectedAddresses = addresses;
    }

    public boolean isSelectionEmpty() {
        return selectedAddresses.isEmpty();
    }

    public void showDeleteDialog(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(R.string.dialog_delete_address);
        builder.setMessage(R.string.dialog_msg_delete_address);

        builder.setPositiveButton(R.string.dialog_button_delete, (dialog, which) -> {
            // The mode is read when the button is pressed, not when the dialog was opened.
            if (LocationAdapter.this.deleteMode)
                deleteSelected();
            else
                removeItem(position);
        });

        builder.setNegativeButton(R.string.Cancel, (dialog, which) -> {
        });

        builder.show();
    }

    private void deleteSelected() {
        for (int i = 0; i < this.selectedAddresses.size(); ++i)
            Preference.removeAddressInDB(this.context, this.selectedAddresses.get(i));
        selectedAddresses.clear();
        dataChangedListener.onDataChanged();
    }

    public static class LocationViewHolder extends RecyclerView.ViewHolder {
        private TextView addressText;
        private ImageView deleteIcon;
        private LinearLayout container;

        public LocationViewHolder(View itemView) {
            super(itemView);
            this.addressText = itemView.findViewById(R.id.tvInfoLocation);
            this.deleteIcon = itemView.findViewById(R.id.ivDelete);
            this.container = itemView.findViewById(R.id.ll_my_location);
        }
    }

    public interface OnDataChangedListener {
        void onDataChanged();
    }
}
