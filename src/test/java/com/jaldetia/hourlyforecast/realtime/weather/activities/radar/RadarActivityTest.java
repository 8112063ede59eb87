/*
 * Drives the radar screen end to end under Robolectric. The first test saves a place and builds
 * the main screen until a home page has day rows. It then builds the radar activity from the
 * intent the radar button starts. A WebView shadow records every loaded URL, so the test can check
 * the start URL, the JavaScript a layer pick sends and the pair of calls a reload sends. The
 * second test checks the overlay key, URL parameters and unit metric for each radar type against
 * saved unit settings.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.HomeFragment;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.util.radar.RadarOverlayUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** J24: the radar screen opened from a home page's radar card, its layer menu and reload. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RadarActivityTest.RecordingWebView.class)
public class RadarActivityTest {
    /**
     * The test writes settings through this context with Preference and PreferenceHelper, and the
     * activities built here read them back.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Robolectric's WebView keeps only the last URL; this one also keeps every URL in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Holds every URL passed to loadUrl, in call order. The radar test clears it just before
         * the reload click, so afterwards it holds only that action's calls.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The URL is added before delegating, and super still runs, so getLastLoadedUrl keeps
            // working alongside the full list.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    @Test
    public void theRadarCardOpensTheRadarOnThePlaceAndAPickedLayerIsStoredAndSent() {
        // StandIn is started first, before the place is saved and the activity built, in the same
        // order the other tests in this document use.
        StandIn.start();
        Address paris = new Address("Paris, France", false);
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // Saving Paris gives the main screen a page at these coordinates. The radar URL later
        // carries exactly lat=48.8566 and lng=2.3522.
        Preference.addDataBase(app, paris);
        // setup() drives the activity through create, start and resume before get() returns it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Waits until a HomeFragment's day list has rows. Clicking the radar button earlier could
        // find no home page at all.
        StandIn.idleUntil(() -> homePage(main) != null);
        homePage(main).findViewById(R.id.btn_radar_address).performClick();
        // The radar button starts its screen for a result. Robolectric records that start without
        // launching anything, so the recorded intent is used to build RadarActivity directly.
        Intent radarIntent = shadowOf(main).getNextStartedActivityForResult().intent;

        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, radarIntent).setup().get();
        RecordingWebView web = Shadow.extract(radar.findViewById(R.id.web_view_radar));
        assertEquals("Paris, France", ((TextView) radar.findViewById(R.id.tv_address_radar)).getText().toString());
        // The start URL ends in overlay=rain&metric=mm, the same key and parameters the second
        // test gets for "rain". So a fresh install opens on rain.
        assertEquals("https://radar.weather-maps.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=rain&metric=mm", web.getLastLoadedUrl());
        // The page loads, then a redirect starts a second load: each finished load shows the map.
        WebView map = radar.findViewById(R.id.web_view_radar);
        // Two loads are simulated, for the page and its redirect. Each onPageStarted hides the map
        // at once. The map is visible again only after the main looper is idled, so the show after
        // onPageFinished is posted, not immediate.
        for (int load = 0; load < 2; load++) {
            web.getWebViewClient().onPageStarted(map, web.getLastLoadedUrl(), null);
            assertEquals(View.INVISIBLE, map.getVisibility());
            web.getWebViewClient().onPageFinished(map, web.getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, map.getVisibility());
        }

        // Idling after the click lets the menu's RecyclerView lay out its children. Without it,
        // getChildAt would return null.
        radar.findViewById(R.id.iv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        // The menu holds six types in two columns.
        assertEquals(2, ((GridLayoutManager) menu.getLayoutManager()).getSpanCount());
        assertEquals(6, menu.getAdapter().getItemCount());
        // Position 2 is temperature. The pick is stored through PreferenceHelper and applied by
        // loading a setMetric JavaScript call instead of a new page.
        menu.getChildAt(2).findViewById(R.id.view_type_radar_item).performClick();
        assertEquals(RadarOverlayUtils.TYPE_TEMPERATURE, PreferenceHelper.getRadarType(app));
        assertEquals("javascript:W.overlays.temp.setMetric('°C')", web.getLastLoadedUrl());

        // Before the next pick, the menu is opened again and its RecyclerView looked up anew.
        radar.findViewById(R.id.iv_drop_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) radar.findViewById(R.id.rv_drop_menu)).getChildAt(3).findViewById(R.id.view_type_radar_item).performClick();
        // Clouds switches the overlay through store.set and sends no metric, which matches
        // getUrlParams returning no &metric for "clouds".
        assertEquals(RadarOverlayUtils.TYPE_CLOUDS, PreferenceHelper.getRadarType(app));
        assertEquals("javascript:W.store.set('overlay', 'clouds')", web.getLastLoadedUrl());

        // Cleared so that the assertion below sees only what the reload sends.
        web.urls.clear();
        radar.findViewById(R.id.btn_radar_reload).performClick();
        // Reload first re-centres the map on the saved coordinates, then re-applies the stored
        // overlay, in that order.
        assertEquals(List.of("javascript:W.maps.setView([48.8566,2.3522])", "javascript:W.store.set('overlay', 'clouds')"), web.urls);
    }

    /**
     * Returns the view of the first HomeFragment whose rvDay already has child rows, else null. It
     * serves as the wait condition above.
     */
    private static View homePage(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            RecyclerView days = f instanceof HomeFragment && f.getView() != null ? f.getView().findViewById(R.id.rvDay) : null;
            if (days != null && days.getChildCount() > 0) {
                return f.getView();
            }
        }
        return null;
    }

    /** Overlay key and URL parameters for each radar type, and the metric for each unit setting. */
    @Test
    public void eachTypeHasItsOverlayKeyAndEachUnitItsMetric() {
        // Each type appends its overlay key, its URL parameters and a space, so all nine results
        // are compared in one string.
        StringBuilder keys = new StringBuilder();
        // "Wind" maps like "wind". Both "" and "snow" fall back to rain&metric=mm. Temperature
        // maps to temp, humidity to rh without a metric, and clouds has no metric.
        for (String type : new String[]{"rain", "wind", "temperature", "clouds", "pressure", "humidity", "Wind", "", "snow"}) {
            keys.append(RadarOverlayUtils.getOverlayKey(type)).append(RadarOverlayUtils.getUrlParams(app, type)).append(' ');
        }
        // Metrics in the parameters are URL-encoded; for example, km/h appears as km%2Fh.
        assertEquals("rain&metric=mm wind&metric=km%2Fh temp&metric=%C2%B0C clouds pressure&metric=hPa rh wind&metric=km%2Fh rain&metric=mm rain&metric=mm ",
                keys.toString());

        // These settings are Fahrenheit on, precipitation unit 1 and pressure unit 0. The expected
        // line maps them to °F, in and mmHg.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", 1, app);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, app);
        StringBuilder metrics = new StringBuilder();
        // Wind units 0, 1 and 2 give km/h, mph and m/s, appended in that order.
        for (int wind = 0; wind < 3; wind++) {
            PreferenceHelper.saveIntSPR("key_wind_speed_unit", wind, app);
            metrics.append(RadarOverlayUtils.getMetric(app, "wind")).append(' ');
        }
        assertEquals("km/h mph m/s °F in mmHg", metrics + RadarOverlayUtils.getMetric(app, "temperature") + " "
                + RadarOverlayUtils.getMetric(app, "rain") + " " + RadarOverlayUtils.getMetric(app, "pressure"));
        // Pressure unit 2 gives hPa, the same as the unset default in the first loop.
        PreferenceHelper.saveIntSPR("key_pressure_unit", 2, app);
        assertEquals("&metric=hPa", RadarOverlayUtils.getUrlParams(app, "pressure"));
    }
}
