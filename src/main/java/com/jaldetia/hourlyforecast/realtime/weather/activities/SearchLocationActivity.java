/*
 * Location search screen. Typed text is debounced for 400 ms and matched against the local address
 * store. When that finds nothing, or the user presses search or taps the recent label, the trimmed
 * text goes to the geocode server. A server answer is saved into the local store and the local
 * search is run again to fill the list, while a 10-second timeout falls back to the local search
 * if no answer arrives. The shared fields lastQuery, pendingQuery and awaitingResponse decide
 * which late results may still change the list, and tapping an entry stores a new address and
 * returns it to the caller.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.SearchLocationAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.models.FamousCity;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.ResultSearch;
import com.jaldetia.hourlyforecast.realtime.weather.models.search.SearchAddress;
import com.jaldetia.hourlyforecast.realtime.weather.models.search.SearchAddressEntity;
import com.jaldetia.hourlyforecast.realtime.weather.network.ApiUrlBuilder;
import com.jaldetia.hourlyforecast.realtime.weather.network.HttpRequester;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;
import com.jaldetia.hourlyforecast.realtime.weather.util.GeoPlaceStore;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.ItemClickListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SearchLocationActivity extends BaseActivity implements ItemClickListener {
    private View container, progressBar;
    private EditText searchInput;
    private ImageView closeButton;
    private TextView recentAddressLabel;
    private ListView resultList;
    /**
     * Backing list for every adapter that showResults builds; both search paths clear and refill
     * it in place.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    private SearchLocationAdapter addressAdapter;
    /**
     * lastQuery mirrors the raw box text on every change and is used to drop stale local results.
     * pendingQuery holds the trimmed string last sent to the server and is empty when no request
     * is pending.
     */
    private String lastQuery = "", pendingQuery = "";
    /**
     * keyboardVisible is kept by the layout listener. awaitingResponse is true from a server send
     * until the response is handled or the timeout fires; whichever comes first clears it, so the
     * other does nothing.
     */
    private boolean keyboardVisible = false, awaitingResponse = false;
    private PublishSubject<String> searchSubject;
    /**
     * Created on the first server search, on the main thread that runs the UI callbacks.
     */
    private Handler timeoutHandler;
    // Falls back to the local search when the server does not answer in time
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // A timeout for a request that was already answered still runs, because the success
            // path does not remove it; this flag makes it do nothing.
            if (awaitingResponse) {
                awaitingResponse = false;
                DebugLog.loge("Time out search address");
                progressBar.setVisibility(View.GONE);
                // pendingQuery is cleared only after this call. So if the box still holds the
                // string that was sent, searchLocal returns at once and the list is left
                // unchanged.
                searchLocal(searchInput.getText().toString().trim());
                pendingQuery = "";
            }
        }
    };

    @Override
    public synchronized void finishOnce() {
        // Replaces the base class's once-only guard, so back presses routed here call finish every
        // time.
        onBack();
    }

    private void onBack() {
        finish();
    }

    // Runs the local search 400 ms after the user stops typing
    private void initSearchSubject() {
        searchSubject = PublishSubject.create();
        // Each new string restarts the 400 ms window, and only the last one is emitted. Results
        // are observed on the main thread, so searchLocal and the list updates run there. Empty
        // strings are dropped because the text watcher clears the list itself.
        searchSubject.debounce(400, TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) {
                        if (s != null && !s.isEmpty()) {
                            searchLocal(s);
                        }
                    }
                });
    }

    // Treats a large gap between root view and container height as an open soft keyboard
    private void initKeyboardListener() {
        container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int screenHeight = container.getRootView().getHeight();
                int keypadHeight = screenHeight - container.getHeight();
                // The threshold is in raw pixels: a root of 2000 and a container of 1300 give a
                // gap of 700, above 200, so the keyboard counts as shown.
                if (keypadHeight > 200) {
                    keyboardVisible = true;
                } else {
                    keyboardVisible = false;
                }
            }
        });
    }

    private void initViews() {
        container = findViewById(R.id.container_search);
        progressBar = findViewById(R.id.progressBar);
        closeButton = findViewById(R.id.iv_close);
        recentAddressLabel = findViewById(R.id.tv_recent_address_searched);
        searchInput = findViewById(R.id.et_search_location);
        resultList = findViewById(R.id.lv_search_location);
        // The label stays hidden until a local search returns matches.
        recentAddressLabel.setVisibility(View.GONE);

        initSearchSubject();
        initKeyboardListener();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Non-empty text is cleared first, which makes the text watcher empty the
                    // list. With empty text, an open keyboard is hidden, and otherwise the screen
                    // goes back.
                    if (searchInput.getText().toString().isEmpty()) {
                        if (keyboardVisible) {
                            UtilsLib.hideKeyboard(getContext(), searchInput);
                        } else {
                            onBackPressed();
                        }
                    } else {
                        searchInput.setText("");
                    }
            }
        });

        recentAddressLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recentAddressLabel.setVisibility(View.GONE);
                UtilsLib.hideKeyboard(getContext(), searchInput);
                // The label offers server results for the current text, trimmed, beyond the local
                // matches.
                searchOnServer(searchInput.getText().toString().trim());
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Stored untrimmed, because the local-search listeners compare it with the exact
                // string they searched.
                lastQuery = searchInput.getText().toString();
                // Clearing empties the list at once, without the debounce. A value typed just
                // before it still comes out 400 ms later: typing "a" and deleting it emits "a",
                // but lastQuery is then "" so its results are dropped.
                if (searchInput.getText().toString().isEmpty()) {
                    recentAddressLabel.setVisibility(View.GONE);
                    addresses.clear();
                    showResults();
                } else {
                    searchSubject.onNext(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action skips the local store and goes straight to the
                // server.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    recentAddressLabel.setVisibility(View.GONE);
                    UtilsLib.hideKeyboard(getContext(), searchInput);
                    searchOnServer(searchInput.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        // Seeding runs off the main thread so reading and storing the city data does not hold up
        // onCreate; failures are only printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    loadFamousCities();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
        setContentView(R.layout.activity_search_location);
        initViews();
    }

    public void loadFamousCities() {
        List<FamousCity> famousCities = ApplicationModules.getInstants().getFamousCities(SearchLocationActivity.this);
        // The city data is seeded only when the store returns none.
        if (famousCities != null && !famousCities.isEmpty()) {
            return;
        }
        GeoPlaceStore.saveFamousCities(this, WeatherUtils.getStringData(this, "Famous_Cities"));
    }

    public void showResults() {
        // A fresh adapter is bound over the shared list on each call, so the view shows the list's
        // current contents.
        addressAdapter = new SearchLocationAdapter(this, addresses, this);
        resultList.setAdapter(addressAdapter);
        addressAdapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }

    public void startTimeout() {
        if (timeoutHandler == null)
            timeoutHandler = new Handler();
        // Removing the earlier callback restarts the 10-second window, so only the latest server
        // search has a timeout pending.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutHandler.postDelayed(timeoutRunnable, 10000);
    }

    private void searchOnServer(String query) {
        // Offline, nothing is sent, pendingQuery and awaitingResponse keep their values, and only
        // a toast is shown.
        if (WeatherUtils.isNetworkAvailable(this)) {
            pendingQuery = query;
            progressBar.setVisibility(View.VISIBLE);
            awaitingResponse = true;
            DebugLog.loge("searchOnServer");
            // The query is passed along with the request; onRequestSuccess takes its third
            // argument as that query text.
            new HttpRequester().getTaggedWeatherAsync(ApiUrlBuilder.buildAddressGeocodeUrl(query), "SEARCH_ADDRESS", true, this, RequestType.LOCATION_REQUEST, query);
            startTimeout();
        } else {
            Toast.makeText(getContext(), getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
        }
    }

    private void searchLocal(String searchString) {
        // Skips text already sent to the server. If the user types "paris" and presses search
        // within 400 ms, pendingQuery is "paris" and the debounced "paris" that follows is
        // ignored. "paris " with a trailing space is not equal, so it still runs.
        if (pendingQuery.equals(searchString)) return;
        DebugLog.loge("searchLocal");
        ApplicationModules.getInstants().searchLocal(this, searchString, new ApplicationModules.SearchLocalListener() {
            @Override
            public void onSuccess(String query, List<Address> addresses) {
                // The listener may answer for older text; results are applied only while the query
                // still equals the box text.
                if (lastQuery.equals(query)) {
                    try {
                        SearchLocationActivity.this.addresses.clear();
                        // The list is capped at 50: with 120 matches, entries 0 to 49 are copied
                        // into a new list, so the activity holds no view into the listener's list.
                        if (addresses.size() >= 50) {
                            SearchLocationActivity.this.addresses.addAll(new ArrayList<Address>(addresses.subList(0, 50)));
                        } else {
                            SearchLocationActivity.this.addresses.addAll(addresses);
                        }
                        showResults();
                        // When nothing is found locally, the same string goes to the server.
                        // Offline, the list simply stays empty.
                        if (SearchLocationActivity.this.addresses.isEmpty()) {
                            recentAddressLabel.setVisibility(View.GONE);
                            searchOnServer(searchString);
                        } else {
                            recentAddressLabel.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        DebugLog.loge(e);
                    }
                }
            }
        });
    }

    private void saveSearchResults(String query, ResultSearch resultSearch) {
        // Only a non-empty query with a result list is saved, under the key that toSearchKey
        // builds from the query.
        if (query != null && !query.isEmpty() && resultSearch != null && resultSearch.getResults() != null) {
            SearchAddress searchAddress = new SearchAddress();
            searchAddress.key = WeatherUtils.toSearchKey(query);
            List<SearchAddressEntity> listAddress = new ArrayList<SearchAddressEntity>();
            for (int i = 0; i < resultSearch.getResults().size(); i++) {
                // An entry that fails, for example one without geometry, is skipped and the others
                // are still saved.
                try {
                    Address mAddress = resultSearch.getResults().get(i);
                    SearchAddressEntity searchAddressEntity = new SearchAddressEntity();
                    searchAddressEntity.address_name = mAddress.getFormatted_address();
                    searchAddressEntity.country_name = "";
                    searchAddressEntity.latitude = mAddress.getGeometry().getLocation().getLat();
                    searchAddressEntity.longitude = mAddress.getGeometry().getLocation().getLng();
                    listAddress.add(searchAddressEntity);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            searchAddress.results = listAddress;

            ApplicationModules.getInstants().saveAddressSearched(this, searchAddress);

        }
    }

    private ResultSearch parseResult(String result) {
        try {
            Gson gson = new Gson();
            // The text is read into a JsonObject first and then mapped to ResultSearch; malformed
            // text yields null, and the response is then ignored.
            JsonObject resultData = gson.fromJson(result, JsonObject.class);
            return gson.fromJson(resultData, new TypeToken<ResultSearch>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result, String searchText) {
        super.onRequestSuccess(requestType, result, searchText);
        DebugLog.logd("searchText: " + searchText);
        if (requestType.equals(RequestType.LOCATION_REQUEST)) {
            ResultSearch resultSearch = parseResult(result);
            if (resultSearch != null) {
                // Results are saved even when they arrive late or for older text. Only the list
                // refresh below depends on the query still matching, spaces at either end aside.
                saveSearchResults(searchText, resultSearch);
                // Both sides are trimmed because the sent query was trimmed while lastQuery is
                // raw: box text "paris " gives "paris" on both sides. If the timeout has already
                // cleared awaitingResponse, the saved results wait for the next search.
                if (searchText.trim().equals(lastQuery.trim()) && awaitingResponse) {
                    awaitingResponse = false;
                    // The local search runs again so the results just saved show from the local
                    // store.
                    ApplicationModules.getInstants().searchLocal(SearchLocationActivity.this, lastQuery, new ApplicationModules.SearchLocalListener() {
                        @Override
                        public void onSuccess(String query, List<Address> addresses) {
                            progressBar.setVisibility(View.GONE);
                            recentAddressLabel.setVisibility(View.GONE);
                            // Cleared so that later local searches for the same text are no longer
                            // skipped.
                            pendingQuery = "";
                            // The untrimmed box text must equal the searched string, so an edit
                            // made during the lookup leaves the list alone.
                            if (searchInput.getText().toString().equals(query)) {
                                try {
                                    SearchLocationActivity.this.addresses.clear();
                                    // Unlike the typed-search path, the full list is shown, with
                                    // no 50-entry cap.
                                    SearchLocationActivity.this.addresses.addAll(addresses);
                                    showResults();
                                } catch (Exception e) {
                                    DebugLog.loge(e);
                                }
                                if (SearchLocationActivity.this.addresses.isEmpty()) {
                                    UtilsLib.showToast(getContext(), getString(R.string.lbl_no_result_found));
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position, boolean isItemClick) {
        switch (view.getId()) {
            case R.id.ll_item_search:
                boolean alreadySaved = false;
                List<Address> list = Preference.getAddressList(getContext());
                if (list != null) {
                    for (int i = 0; i < list.size(); i++) {
                        Address address = list.get(i);
                        // An address counts as saved when a stored one has the same formatted
                        // address, ignoring case; the loop stops at the first match.
                        alreadySaved = (list.get(i).getFormatted_address() != null) & addresses.get(position).getFormatted_address().equalsIgnoreCase(address.getFormatted_address());
                        if (alreadySaved) {
                            break;
                        }
                    }
                }
                // Only a new address is stored and returned to the caller
                if (!alreadySaved) {
                    Preference.addDataBase(this, addresses.get(position));
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    intent.putExtra("KEY_ADD_ADDRESS_SEARCH", addresses.get(position));
                }
                // An address that is already saved closes the screen without a result, so the
                // caller sees the activity's default result.
                finish();
                break;
        }
    }

}
