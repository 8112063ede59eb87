/*
 * Shows the saved addresses in a list and lets the user turn automatic current-location detection
 * on or off, add an address through a search screen and delete addresses through the adapter. The
 * list is read from Preference and handed to a LocationAdapter. Whenever the list or the toggle
 * changes, addressListChanged is set, WeatherUtils is told the locations changed, and
 * NotificationService is started if the ongoing-notification preference is on. Leaving goes
 * through onBack, which refuses to close when there is no address and auto-detection is off;
 * otherwise it returns RESULT_OK with a marker extra when something changed. Tapping a row instead
 * returns that row's formatted address.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.FeatureFlags;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.LocationAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.service.NotificationService;
import com.jaldetia.hourlyforecast.realtime.weather.util.AdHelper;
import com.jaldetia.hourlyforecast.realtime.weather.util.DisplayUtils;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;
import com.utility.UtilsLib;
import com.extras.appearance.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as both the row click listener and the data-change listener for every LocationAdapter it
 * builds, which is why each constructor call passes this twice.
 */
public class MyLocationActivity extends BaseActivity implements ItemClickListener, LocationAdapter.OnDataChangedListener {
    private ImageView editLocationButton;
    private ImageView deleteLocationButton;
    Toolbar toolbar;
    private RecyclerView locationList;
    private LinearLayout bannerEditLayout;
    private LinearLayout addLocationLayout;
    private ToggleButton currentLocationToggle;
    /**
     * Replaced in initViews, onActivityResult and onDataChanged; each new adapter is constructed
     * with whatever list this field holds at that moment.
     */
    private ArrayList<Address> addressList = new ArrayList<>();
    /**
     * Set to this in onCreate before initViews runs, because the toggle listener reads it when
     * saving the weather-data change marker.
     */
    private Context context;

    private LocationAdapter adapter;
    /**
     * Delete-selection mode; passed to every adapter built here and cleared by the delete button
     * when nothing is selected.
     */
    private boolean isEditMode = false;
    private boolean currentLocationEnabled = false;
    /**
     * Set by a toggle flip, an added address or an adapter data change; makes onBack and
     * onItemClick add the KEY_ADDRESS_LIST_BE_CHANGED extra to the result Intent.
     */
    private boolean addressListChanged = false;


    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    private void onBack() {
        boolean autoLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());

        // Leaving is refused only when auto-detection is off and there are no addresses, that is,
        // no stored list or an empty in-memory list. For example, zero addresses with the toggle
        // off shows the toast and stays, while the same list with the toggle on lets the screen
        // close.
        if ((Preference.getAddressList(getContext()) == null || (addressList != null && addressList.size() == 0)) && !autoLocationEnabled) {
            Toast.makeText(getContext(), getString(R.string.txt_detele_back), Toast.LENGTH_LONG).show();
        } else {
            Intent returnIntent = new Intent();
            setResult(RESULT_OK, returnIntent);
            // The marker extra is added only when something changed during this visit.
            if (addressListChanged) {
                returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        }
    }

    /**
     * Does nothing when already in edit mode; otherwise hides the edit button, shows a hint toast
     * and switches the adapter into delete mode, first creating and attaching one if none exists.
     */
    private void enterEditMode() {
        if (!isEditMode) {
            isEditMode = true;
            editLocationButton.setVisibility(View.GONE);
            UtilsLib.showToast(this, getString(R.string.lbl_select_addresses_to_delete));
            if (adapter == null) {
                adapter = new LocationAdapter(this, addressList, isEditMode, this,
                        this);
                locationList.setAdapter(adapter);
            } else {
                adapter.setDeleteMode(isEditMode);
            }
            // A full refresh, so every row redraws with the new delete-mode state.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the saved addresses, finds the views, attaches the adapter and wires every click and
     * toggle listener; runs once from onCreate after the layout is set.
     */
    private void initViews() {
        addressList = Preference.getAddressList(this);
        // Null and empty stored data both become a fresh empty list, so later size() calls are
        // valid and the adapter never receives null.
        if (addressList == null || (addressList != null && addressList.size() == 0)) {
            addressList = new ArrayList<>();
        }
        if (addressList.size() > 0) {
            Address address = addressList.get(0);
        }

        toolbar = findViewById(R.id.toolbar_edit);
        bannerEditLayout = findViewById(R.id.ll_banner_edit);
        addLocationLayout = findViewById(R.id.ll_add_location);
        currentLocationToggle = findViewById(R.id.tg_current_location);
        editLocationButton = findViewById(R.id.iv_edit_location);
        deleteLocationButton = findViewById(R.id.iv_delete_location);
        locationList = findViewById(R.id.rv_my_location);

        // Built while isEditMode is still false, so rows start in normal mode.
        adapter = new LocationAdapter(this, addressList, isEditMode, this, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);

        locationList.setLayoutManager(linearLayoutManager);
        locationList.setItemAnimator(new DefaultItemAnimator());
        locationList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        deleteLocationButton.setVisibility(View.GONE);

        toolbar.setNavigationIcon(R.drawable.ic_back);

        // The toggle's starting state and the label colour both follow the saved
        // KEY_CURRENT_LOCATION flag; setChecked runs before the listener is attached, so restoring
        // the state is not counted as a change.
        currentLocationEnabled = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        currentLocationToggle.setChecked(currentLocationEnabled);
        
        // Update current location text color based on toggle state
        TextView currentLocationText = findViewById(R.id.auto_detection_text);
        if (currentLocationEnabled) {
            currentLocationText.setTextColor(Color.WHITE);
        } else {
            currentLocationText.setTextColor(Color.BLACK);
        }

        // Each flip saves the new flag, recolours the label and marks the list as changed. It then
        // records a change marker through PreferenceHelper, notifies WeatherUtils and starts the
        // notification service if needed.
        currentLocationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                addressListChanged = true;
                if (isChecked) {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                    currentLocationEnabled = true;
                    currentLocationText.setTextColor(Color.WHITE);
                } else {
                    preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", false, getContext());
                    currentLocationEnabled = false;
                    currentLocationText.setTextColor(Color.BLACK);
                }
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, 3);
                WeatherUtils.notifyLocationsChanged(getContext());
                startNotificationServiceIfNeeded();
            }
        });

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBack();
            }
        });

        editLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterEditMode();
            }
        });

        // With nothing selected, a tap leaves delete mode and hides the button; with a selection,
        // it asks the adapter to show its delete dialog.
        deleteLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Check if adapter exists before accessing
                if (adapter != null) {
                    if (adapter.isSelectionEmpty()) {
                        isEditMode = false;
                        deleteLocationButton.setVisibility(View.GONE);
                        adapter.setDeleteMode(false);
                    } else {
                        adapter.showDeleteDialog(0);
                    }
                }
            }
        });

        addLocationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyLocationActivity.this, SearchLocationActivity.class);
                // Request code 115 is the one onActivityResult checks before reloading the list.
                startActivityForResult(intent, 115);
            }
        });

        editLocationButton.setVisibility(View.GONE);
    }

    private void loadBanner() {
        // Attaches the shared banner view held in AdHolder to this screen's banner container.
        AdHelper.attachBanner(bannerEditLayout, AdHolder.mainBannerView);
    }

    /**
     * Starts NotificationService only when the ongoing-notification preference is on, so a
     * location change never starts the service while that preference is off.
     */
    private void startNotificationServiceIfNeeded() {
        boolean isNotificationOn = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (isNotificationOn) {
            Intent intent = new Intent(this, NotificationService.class);
            startService(intent);
        }
    }

    /**
     * Routes through onBack, so this exit obeys the same empty-list rule and result handling as
     * the toolbar and back button.
     */
    @Override
    public synchronized void finishOnce() {
        onBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen reloads the list from preferences.
        if (resultCode == RESULT_OK && requestCode == 115) {
            addressListChanged = true;
            addressList = Preference.getAddressList(this);
            if (addressList == null || (addressList != null && addressList.size() == 0)) {
                addressList = new ArrayList<>();
            }
            // The old adapter's selection is carried into its replacement, so rows picked for
            // deletion stay selected after an address is added.
            List<String> selected = new ArrayList<>();
            if (adapter != null) {
                selected = adapter.getSelected();
            }
            adapter = new LocationAdapter(this, addressList, isEditMode, this,
                    this);
            adapter.setSelected(selected);
            locationList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            
            if (addressList == null || (addressList != null && addressList.size() == 0)) {
                editLocationButton.setVisibility(View.GONE);
                deleteLocationButton.setVisibility(View.GONE);
            }

            // Notifies in the same way as the toggle and onDataChanged, so every change path ends
            // identically.
            WeatherUtils.notifyLocationsChanged(getContext());
            startNotificationServiceIfNeeded();
        }
    }

    @Override
    public void onBackPressed() {
        onBack();
        // onBack finishes only when leaving is allowed; a refused back keeps the screen.
        if (isFinishing()) super.onBackPressed();
    }

    /**
     * Applies the status-bar style and sizes the overlay to the status-bar height before building
     * the screen; context is assigned before initViews because the toggle listener uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarHelper.applyStatusBarStyle(this);
        context = this;
        setContentView(R.layout.activity_history_location);

        LinearLayout statusBarOverlay = findViewById(R.id.status_bar_overlay);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
        params.height = DisplayUtils.getStatusBarHeight(this);
        statusBarOverlay.setLayoutParams(params);

        initViews();

        // Load banner when enabled and the network is available
        if (FeatureFlags.IS_NETWORK_CHECK_ENABLED && UtilsLib.isNetworkConnect(getContext())) {
            loadBanner();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Rebuilds the adapter while in edit mode, then marks the list as changed and notifies, as the
     * other change paths do.
     */
    @Override
    public void onDataChanged() {
        if (isEditMode) {
            List<Address> storedAddresses = Preference.getAddressList(getContext());
            // When storage holds no addresses, the field is reset to a new empty list; otherwise
            // the current list object is kept and given to the new adapter.
            if (storedAddresses == null || (storedAddresses != null && storedAddresses.size() == 0)) {
                addressList = new ArrayList<>();
            }
            adapter = new LocationAdapter(this, addressList, isEditMode, this, this);
            locationList.setAdapter(adapter);
        }
        addressListChanged = true;
        if (addressList.size() == 0) {
            editLocationButton.setVisibility(View.GONE);
            deleteLocationButton.setVisibility(View.GONE);
        }
        WeatherUtils.notifyLocationsChanged(getContext());
        startNotificationServiceIfNeeded();
    }

    /**
     * Reacts only to clicks on views with id ll_my_location. It returns the clicked row's
     * formatted address, plus the change marker when set, and closes without the onBack check or
     * the slide animation.
     */
    @Override
    public void onItemClick(View v, int position, boolean isLongClick) {
        int id = v.getId();
        if (id == R.id.ll_my_location) {
            Intent returnIntent = new Intent();
            if (addressListChanged) {
                returnIntent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
            }
            // position indexes addressList directly, so it relies on the adapter showing rows in
            // the same order as this list.
            returnIntent.putExtra("KEY_FORMATTED_ADDRESS", addressList.get(position).getFormatted_address());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }
}
