/*
 * Checks current-location detection under Robolectric, starting from MainActivity and its location
 * button. With location permission, the LocationService job, a simulated GPS location and
 * FetchAddressIntentService name the place; without permission, the place comes from the IP lookup
 * using the stored API key. The GPS-off and low-accuracy dialogs are followed to the location
 * settings and back. The helpers play the system's part in order: run the job, deliver the
 * location, then run the geocoder service it started. Every test begins with firstRunDone, which
 * turns the current-location setting on and calls StandIn.resetStatics.
 */
package com.jaldetia.hourlyforecast.realtime.weather.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.GeoPlace;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.util.GeoPlaceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** J12 current location by GPS, J13 by IP, the GPS dialogs and the full-address choice. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {
    private Application app;
    private LocationManager locationManager;

    @Before
    public void firstRunDone() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        locationManager = app.getSystemService(LocationManager.class);
        // The current-location setting is turned on before any activity is built, so MainActivity
        // starts with it on.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        StandIn.resetStatics();
    }

    @Test
    public void locationButtonNamesTheGpsFixOnPageOne() {
        // The permissions plus high-accuracy mode let the button go straight to the location job
        // without any dialog.
        grantLocation();
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        MainActivity main = startMain();
        // Waits for the start-up address before clicking, so the later title change can only come
        // from the simulated location.
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        main.findViewById(R.id.ivLocation).performClick();
        runLocationJob(34.0522, -118.2437);

        // The platform geocoder names nothing here, so the stand-in's reverse geocode does.
        TextView title = main.findViewById(R.id.tvTitle);
        StandIn.idleUntil(() -> title.getText().toString().equals("Los Angeles, California, United States"));
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("Los Angeles, California, United States", current.getFormatted_address());
        assertEquals(34.0522, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(-118.2437, current.getGeometry().getLocation().getLng(), 1e-9);
        // Page index 1 is where the current place must be shown after detection.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertDetectingClosed(main);
    }

    @Test
    public void gpsOffAndLowAccuracyDialogsGoToTheLocationSettings() {
        grantLocation();
        // With the GPS provider off, the button must show the AlertDialog titled
        // title_gps_settings.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = startMain();
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        main.findViewById(R.id.ivLocation).performClick();

        AlertDialog gpsOff = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.title_gps_settings), ((TextView) gpsOff.findViewById(R.id.alertTitle)).getText().toString());
        // The positive button's work runs once the looper idles; the next activity started for a
        // result must be the location source settings.
        gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());

        // The user turns on GPS only (device-only mode) and comes back.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Jobs are cancelled before coming back, so the pending job 104654 checked below can only
        // have been scheduled by the return.
        app.getSystemService(JobScheduler.class).cancelAll();
        // Comes back with result code 0 (RESULT_CANCELED) and no data, as the settings screen
        // gives nothing back.
        shadowOf(main).receiveResult(settings.intent, 0, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The start-up's "Detecting…" progress dialog may come up after it, so look for it by type.
        MaterialDialog lowAccuracy = null;
        // Keeps the last MaterialDialog shown. If none was shown, lowAccuracy stays null and the
        // next line throws.
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog) {
                lowAccuracy = (MaterialDialog) dialog;
            }
        }
        assertEquals(main.getString(R.string.lbl_alert_gps_low_accuracy_mode), lowAccuracy.getContentView().getText().toString());
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(104654));
        // The negative button must close the dialog and leave the detecting progress dialog
        // closed.
        lowAccuracy.getActionButton(DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lowAccuracy.isShowing());
        assertDetectingClosed(main);
    }

    @Test
    public void firstStartFindsThePlaceByIpOnPageOne() {
        // No permission is granted here, so the place has to come from the IP lookup.
        MainActivity main = startMain();
        TextView title = main.findViewById(R.id.tvTitle);
        StandIn.idleUntil(() -> title.getText().toString().equals("New York,United States"));
        // The lookup must leave a non-empty API key stored.
        assertFalse(PreferenceHelper.getApiKeyFindLocation(app).isEmpty());
        Address current = ApplicationModules.getCurrentAddress(app);
        assertEquals("New York,United States", current.getFormatted_address());
        assertEquals(40.7128, current.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(-74.006, current.getGeometry().getLocation().getLng(), 1e-9);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void failedIpLookupWithoutAPlaceSaysSo() {
        // A key the lookup no longer accepts: /me answers 401.
        PreferenceHelper.saveApiKeyFindLocation(app, "revoked");
        // With the rejected key, start-up must end in the failure toast and store no current
        // address.
        startMain();
        StandIn.idleUntil(() -> "Detect current location failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ApplicationModules.getCurrentAddress(app));
    }

    /** J12: a device geocoder that names the fix in one line gives the place that name. */
    @Test
    @Config(shadows = OneLineGeocoder.class)
    public void oneLineDeviceGeocodeNamesThePlace() {
        grantLocation();
        // Enqueues the work directly instead of through the button; OneLineGeocoder answers the
        // geocoder call.
        LocationService.enqueueWork(app, new Intent(app, LocationService.class));
        runLocationJob(34.0522, -118.2437);
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        assertEquals("Downtown, Los Angeles, CA, USA", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    /** The device's geocoder, answering every fix with one address line. */
    @Implements(Geocoder.class)
    public static class OneLineGeocoder {
        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            android.location.Address address = new android.location.Address(Locale.US);
            address.setAddressLine(0, "Downtown, Los Angeles, CA, USA");
            return List.of(address);
        }
    }

    /** A place reverse-geocoded before keeps both names; a new fix there is named in full again. */
    @Test
    public void cachedPlaceIsNamedWithItsFullAddress() {
        grantLocation();
        GeoPlace place = new GeoPlace();
        place.latitude = "34.0522";
        place.longitude = "-118.2437";
        place.full_address_name = "Downtown, Los Angeles, CA, USA";
        place.short_address_name = "California, USA";
        // The stored place has the same coordinates as the location below, and the expected name
        // is its full address, not the short one.
        GeoPlaceStore.savePlace(app, place);
        LocationService.enqueueWork(app, new Intent(app, LocationService.class));
        runLocationJob(34.0522, -118.2437);
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        assertEquals("Downtown, Los Angeles, CA, USA", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    /** The "Detecting your location…" progress dialog is gone (a page may still be loading its weather). */
    private static void assertDetectingClosed(MainActivity main) {
        // Checks only ProgressDialogs carrying the detecting message, and passes when none was
        // ever shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && main.getString(R.string.alert_detecting_data)
                    .equals(shadowOf((ProgressDialog) dialog).getMessage().toString())) {
                assertFalse(dialog.isShowing());
            }
        }
    }

    private void grantLocation() {
        // Grants both fine and coarse location, as a user accepting the prompt would.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Starts the main screen from its intent and plays past the splash. */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Advances the main looper eight seconds so work posted with delays up to then runs, then
        // calls StandIn.idleUntilQuiet before returning.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        StandIn.idleUntilQuiet();
        return main;
    }

    /** Plays the system: runs the enqueued LocationService work, then the device's fix and the started geocoder service. */
    private void runLocationJob(double lat, double lng) {
        // The enqueued work must be pending as job 104654; the helper then runs that work itself
        // instead of the scheduler.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(104654));
        LocationService service = Robolectric.buildService(LocationService.class).create().get();
        service.onHandleWork(new Intent(app, LocationService.class));
        shadowOf(Looper.getMainLooper()).idle();
        // The location is simulated only after the work has run and the looper has idled, so any
        // listener the work registered is in place to receive it.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        // The delivered location must start FetchAddressIntentService, which is then run with that
        // same intent to name the place.
        Intent fetch = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), fetch.getComponent().getClassName());
        Robolectric.buildService(FetchAddressIntentService.class, fetch).create().startCommand(0, 1);
    }
}
