/*
 * Checks under Robolectric that a home page shows its radar preview only when it is not the first
 * page in the process to load weather. The first loaded page leaves its radar container empty and
 * records its place as "lat,lng" in the static HomeFragment.lastRadarLocation. A page loaded later
 * adds a WebView whose URL carries its own coordinates and the radar type stored in preferences.
 * The test launches MainActivity with saved places and polls the fragment manager until the wanted
 * page has daily rows.
 */
package com.jaldetia.hourlyforecast.realtime.weather.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** J10: the radar preview on a home page once its weather has loaded. */
@RunWith(RobolectricTestRunner.class)
public class RadarPreviewTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** The first page to load only records its place; a page loaded after it shows the radar of its place and the stored type. */
    @Test
    public void afterTheFirstPageRecordsItsPlaceTheNextPageShowsItsRadar() {
        StandIn.start();
        // The field is static and outlives any one activity, so it is cleared for Paris to count
        // as the first page.
        HomeFragment.lastRadarLocation = null; // as in a new process
        // The stored radar type becomes the overlay parameter in the later page's URL.
        PreferenceHelper.setRadarType(app, "wind");
        addPlace("Paris, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        StandIn.idleUntil(() -> loadedPage(main, "Paris, France") != null);
        // Paris is the first page with weather, so its radar container holds no WebView yet.
        assertEquals(0, radar(loadedPage(main, "Paris, France")).getChildCount());
        // The recorded place is the latitude and longitude saved for Paris, joined by a comma.
        assertEquals("48.8566,2.3522", HomeFragment.lastRadarLocation);

        // London is saved once Paris, the only page with weather, has loaded, so no second page
        // races it. The start ends, after the splash, with the IP lookup, whose reply rebuilds the
        // pages; then the user swipes to London.
        addPlace("London, UK", 51.5074, -0.1278);
        // Runs the start-up's delayed steps on the main looper before waiting for the lookup's
        // reply to store the current address.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        // After the pager moves to page 2, waits until that page shows London with daily rows.
        StandIn.idleUntil(() -> loadedPage(main, "London, UK") != null);
        ViewGroup radar = radar(loadedPage(main, "London, UK"));
        // The URL carries London's coordinates, the stored "wind" overlay and the km/h metric with
        // its slash percent-encoded.
        assertEquals("http://radar.weather-maps.example/en/radar-mobile?lat=51.5074&lng=-0.1278&overlay=wind&metric=km%2Fh",
                shadowOf((WebView) radar.getChildAt(0)).getLastLoadedUrl());
    }

    /**
     * Call only on a page whose view exists, as loadedPage ensures; otherwise getView() is null.
     */
    private static ViewGroup radar(Fragment page) {
        return page.getView().findViewById(R.id.web_radar_address);
    }

    /**
     * Saves a named place with the given coordinates through the app's own storage.
     */
    private void addPlace(String name, double lat, double lng) {
        Address place = new Address(name, false);
        place.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addDataBase(app, place);
    }

    /**
     * Returns the HomeFragment for the named place once its daily list has rows, which is how
     * weather counts as loaded; null lets idleUntil keep polling.
     */
    private static Fragment loadedPage(MainActivity main, String place) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            RecyclerView days = f instanceof HomeFragment && f.getView() != null ? f.getView().findViewById(R.id.rvDay) : null;
            // Every HomeFragment with a daily list must carry an Address under "Address", and its
            // formatted address must match exactly.
            if (days != null && days.getChildCount() > 0 && place.equals(((Address) f.getArguments().getSerializable("Address")).getFormatted_address())) {
                return f;
            }
        }
        return null;
    }
}
