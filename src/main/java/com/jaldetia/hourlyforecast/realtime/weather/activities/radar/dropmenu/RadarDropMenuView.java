/*
 * Builds the radar-type drop menu. It inflates the layout, loads the types from
 * RadarTypeRepository and reads the stored selection, then shows them in a two-column grid. It
 * listens to its own adapter. On a tap it checks the network, saves the choice, moves the
 * highlight and passes the type on to the outer listener. The constructor stores the context
 * before calling initView, because the setup steps read it.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar.dropmenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.activities.radar.RadarTypeListener;
import com.jaldetia.hourlyforecast.realtime.weather.activities.radar.adapter.DropMenuAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.base.BaseFrameLayout;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.radar.RadarType;
import com.jaldetia.hourlyforecast.realtime.weather.utils.radar.RadarTypeRepository;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

public class RadarDropMenuView extends BaseFrameLayout implements RadarTypeListener {

    private List<RadarType> radarTypes = new ArrayList<>();
    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    private DropMenuAdapter adapter;
    /**
     * Starts empty and is replaced in loadRadarTypes before the adapter is built.
     */
    private String selectedType = "";

    private RadarTypeListener listener;

    public RadarDropMenuView(Context context, RadarTypeListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
        initView();
    }

    private void loadRadarTypes() {
        radarTypes.clear();
        // The adapter is handed this same list instance, so the list's contents are the rows it
        // shows.
        radarTypes.addAll(RadarTypeRepository.getRadarTypes(context));
        selectedType = PreferenceHelper.getRadarType(context);

        // Fall back to the first radar type when none has been stored yet
        if (selectedType.isEmpty()) {
            // Assumes the repository returns at least one type, since get(0) throws on an empty
            // list.
            selectedType = radarTypes.get(0).type;
            // Saves the fallback so later reads of the preference return it instead of an empty
            // value.
            PreferenceHelper.setRadarType(context, selectedType);
        }
    }

    protected void setupRecyclerView() {
        // The adapter copies the selected-type string now, so later changes must go through
        // adapter.setSelectedType.
        adapter = new DropMenuAdapter(context, radarTypes, this, selectedType);
        recyclerView = rootView.findViewById(R.id.rv_drop_menu);
        // A span count of 2 lays the types out two per row.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 2);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
    }

    public void initView() {
        // With a null parent, the layout params of the XML root are dropped, and addView gives the
        // view this container's default params.
        rootView = LayoutInflater.from(context).inflate(R.layout.subview_drop_menu, null);
        addView(rootView);

        loadRadarTypes();
        setupRecyclerView();
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        // When offline it shows a toast and returns, leaving the stored selection, the highlight
        // and the outer listener untouched.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }

        // The choice is saved before the highlight moves and before the outer listener hears of
        // it, so a listener that reads the preference sees the new value.
        selectedType = radarType.type;
        PreferenceHelper.setRadarType(context, selectedType);
        adapter.setSelectedType(selectedType);
        listener.onRadarTypeSelected(radarType);
    }
}
