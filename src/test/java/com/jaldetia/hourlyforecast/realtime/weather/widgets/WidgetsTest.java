/*
 * Robolectric tests for the four home-screen widget providers and the navigator that moves a
 * widget between saved places. A custom JobScheduler shadow keeps each enqueued work item in a
 * static list, and the tests run those items by hand through JobIntentService.onHandleWork, so
 * when a forecast is fetched is under the test's control. Each test starts with Paris as the only
 * saved place and an empty work list, places widgets after unregistering every other provider,
 * then polls the main looper until the widget's drawn views show the expected place, temperature
 * or refresh state. The shared weather cache, keyed by "lat,lng", links what the services or the
 * main screen store to what the widgets draw.
 */
package com.jaldetia.hourlyforecast.realtime.weather.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.JobIntentService;
import androidx.viewpager.widget.ViewPager;

import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.activities.SettingActivity;
import com.jaldetia.hourlyforecast.realtime.weather.adapter.AddressPagerAdapter;
import com.jaldetia.hourlyforecast.realtime.weather.database.ApplicationModules;
import com.jaldetia.hourlyforecast.realtime.weather.database.Preference;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Address;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Geometry;
import com.jaldetia.hourlyforecast.realtime.weather.models.location.Location;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.DataHour;
import com.jaldetia.hourlyforecast.realtime.weather.models.weather.WeatherEntity;
import com.jaldetia.hourlyforecast.realtime.weather.service.WidgetTransService;
import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J30-J36 and J42: the home-screen widgets, placed and pressed the way a launcher does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsTest.WorkQueue.class)
public class WidgetsTest {
    /**
     * Cache key for the Paris place: latitude and longitude joined by a comma, the form
     * getWeatherData and WidgetStateStore.getAddressId use.
     */
    private static final String PARIS = "48.8566,2.3522";

    /** Robolectric's JobScheduler drops enqueued work; this one keeps it so the test can run it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static, so it outlives each test; setUp clears it before every test.
         */
        static final List<Intent> WORK = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Copies the work intent and sets its component to the job's service class, so runWork
            // can later tell which JobIntentService should handle it.
            WORK.add(new Intent(item.getIntent()).setComponent(job.getService()));
            // Still hands the job to the parent shadow so its own bookkeeping is unchanged.
            return super.enqueue(job, item);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in setUp and shared by the helper methods, which read the placed widgets' drawn views
     * through it.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Clears work left by an earlier test before this test places any widget.
        WorkQueue.WORK.clear();
        StandIn.resetStatics();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Every test starts with Paris saved as position 0; tests add more places after it.
        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
    }

    /**
     * A device delivers an explicit broadcast to the named provider only; Robolectric hands it to
     * every receiver whose filter matches, so the providers not under test are taken off.
     */
    private int place(Class<? extends AppWidgetProvider> provider, int layout) {
        // Places a single widget and returns its id.
        return place(provider, layout, 1)[0];
    }

    /** Places count widgets with one onUpdate for all of them, as the system's update broadcast does. */
    private int[] place(Class<? extends AppWidgetProvider> provider, int layout, int count) {
        // Iterates over a copy, since unregisterReceiver removes entries from the
        // registered-receiver list while the loop is still walking it.
        for (ShadowApplication.Wrapper wrapper : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            // Compares exact classes, so only the provider under test keeps its registration.
            if (wrapper.broadcastReceiver instanceof AppWidgetProvider && wrapper.broadcastReceiver.getClass() != provider) {
                app.unregisterReceiver(wrapper.broadcastReceiver);
            }
        }
        // createWidgets delivers one update covering all count ids, which is what
        // everyPlacedWidgetIsDrawn relies on.
        return widgets.createWidgets(provider, layout, count);
    }

    /** Plays JobScheduler: each enqueued work item goes to a new instance of its service. */
    private static void runWork() throws Exception {
        // onHandleWork is protected, so it is reached through reflection and made accessible.
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // Loops until the list is empty, so work enqueued while an item is being handled is run in
        // the same call.
        while (!WorkQueue.WORK.isEmpty()) {
            Intent work = WorkQueue.WORK.remove(0);
            Class<?> service = Class.forName(work.getComponent().getClassName());
            // Each item gets a newly built and created service;
            // oneServiceRefreshesTwoWidgetsOnDifferentPlaces instead reuses one instance.
            handle.invoke(Robolectric.buildService(service.asSubclass(JobIntentService.class)).create().get(), work);
        }
    }

    private static List<Intent> refreshRequests() {
        // Copies rather than drains the queue, so counting requests leaves the work in place for
        // runWork.
        List<Intent> requests = new ArrayList<>(WorkQueue.WORK);
        // Keeps only the items carrying a WIDGET_REFRESH extra.
        requests.removeIf(work -> !work.hasExtra("WIDGET_REFRESH"));
        return requests;
    }

    /** Plays the main looper, its clock included, until done holds. */
    private static void waitFor(BooleanSupplier done) {
        StandIn.idleUntil(() -> {
            // Every poll moves the main looper's clock by 100 ms, so delayed posts come due while
            // waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    private String text(int id, int viewId) {
        // Throws if the view id is absent from the current layout, which is why some waits first
        // check findViewById against null.
        return String.valueOf(((TextView) widgets.getViewFor(id).findViewById(viewId)).getText());
    }

    private int visibility(int id, int viewId) {
        return widgets.getViewFor(id).findViewById(viewId).getVisibility();
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static String celsius(double fahrenheit) {
        // Rounds the Fahrenheit value first, then converts and rounds again: 50 gives 18 × 5 / 9 =
        // 10, and 68 gives 20.
        return String.valueOf(Math.round((Math.round(fahrenheit) - 32) * 5 / 9.0));
    }

    /** J30 + J35: no saved place, then a place with nothing cached, then the service's forecast. */
    @Test
    public void widgetProviderShowsFirstPlaceOnceTheServiceFetchedIt() throws Exception {
        // Removing position 0 leaves no saved place, so the widget is first drawn in its empty
        // layout.
        Preference.removeDataBase(app, 0);
        int id = place(WidgetProvider.class, R.layout.view_widget);
        waitFor(() -> widgets.getViewFor(id).findViewById(R.id.tv_time_widget_empty) != null);

        Preference.addDataBase(app, place("Paris, France", 48.8566, 2.3522));
        // The widget only changes after this call; adding the place alone does not redraw it.
        WeatherUtils.notifyLocationsChanged(app);
        // "--" is the address text while nothing is cached for the place.
        waitFor(() -> widgets.getViewFor(id).findViewById(R.id.tv_address_widget) != null && text(id, R.id.tv_address_widget).equals("--"));
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_refresh_widget_animation));
        // Exactly one refresh request is queued for the new place with nothing cached.
        assertEquals(1, refreshRequests().size());

        runWork();
        waitFor(() -> !text(id, R.id.tv_address_widget).equals("--"));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, PARIS);
        // The cached forecast must have been stored within the last minute, that is, by the
        // runWork just above.
        assertTrue(System.currentTimeMillis() - cached.getUpdatedTime() < 60000);
        assertEquals("Paris, France", text(id, R.id.tv_address_widget));
        assertEquals(celsius(cached.getCurrently().getTemperature()), text(id, R.id.tv_temperature_widget));
        assertEquals("O C", text(id, R.id.tv_temperature_type));
        assertEquals(cached.getCurrently().getSummary(), text(id, R.id.tv_summary_widget));
        // The date-time field holds a 24-hour HH:mm time.
        assertTrue(text(id, R.id.tv_date_time).matches("\\d\\d:\\d\\d"));
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget_animation));
    }

    /** Presses a widget button (0: none), runs the refresh work it asked for, returns the place shown. */
    private String press(int id, int button) throws Exception {
        // Captured so the wait below can tell when the click has redrawn the widget.
        String before = text(id, R.id.tv_address_widget);
        if (button != 0) {
            widgets.getViewFor(id).findViewById(button).performClick();
        }
        // With button 0 nothing is clicked, so this waits for the first drawing to change the
        // address text.
        waitFor(() -> !text(id, R.id.tv_address_widget).equals(before));
        runWork();
        // After the work runs, waits until the address is no longer "--", since the forecast lands
        // in the cache before the widget redraws.
        waitFor(() -> !text(id, R.id.tv_address_widget).equals("--"));
        return text(id, R.id.tv_address_widget);
    }

    /** J31 + J34 + J35 (WidgetTransService): next, previous with wrap-around, refresh. */
    @Test
    public void transWidgetButtonsMoveThroughPlacesAndRefresh() throws Exception {
        Preference.addDataBase(app, place("London, UK", 51.5074, -0.1278));
        Preference.addDataBase(app, place("Tokyo, Japan", 35.6762, 139.6503));
        int id = place(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // A new trans widget starts on position 0, Paris.
        assertEquals("Paris, France", press(id, 0));
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_next_widget));
        assertEquals(View.VISIBLE, visibility(id, R.id.iv_previous_widget));
        assertEquals("London, UK", press(id, R.id.iv_next_widget));
        assertEquals("Paris, France", press(id, R.id.iv_previous_widget));
        // Previous from the first place wraps to the last, Tokyo.
        assertEquals("Tokyo, Japan", press(id, R.id.iv_previous_widget));

        widgets.getViewFor(id).findViewById(R.id.iv_refresh_widget).performClick();
        waitFor(() -> visibility(id, R.id.iv_refresh_widget_animation) == View.VISIBLE);
        // While the refresh animation shows, the refresh button itself is hidden.
        assertEquals(View.GONE, visibility(id, R.id.iv_refresh_widget));
        // The refresh work names the shown place by its "lat,lng" id.
        assertEquals("35.6762,139.6503", refreshRequests().get(0).getStringExtra("ADDRESS_ENTITY_ID"));
        runWork();
        waitFor(() -> visibility(id, R.id.iv_refresh_widget) == View.VISIBLE);
        assertEquals("Tokyo, Japan", text(id, R.id.tv_address_widget));
    }

    /** J35: one service instance takes two widgets' refreshes in a row; each place gets its own forecast. */
    @Test
    public void oneServiceRefreshesTwoWidgetsOnDifferentPlaces() throws Exception {
        Preference.addDataBase(app, place("London, UK", 51.5074, -0.1278));
        int[] ids = place(WidgetProviderTrans.class, R.layout.view_widget_trans, 2);
        // Both widgets start on Paris; the second shows "--" while nothing is cached.
        waitFor(() -> text(ids[1], R.id.tv_address_widget).equals("--"));
        widgets.getViewFor(ids[1]).findViewById(R.id.iv_next_widget).performClick();
        // Waits until some refresh request carries the London Address as its ADDRESS_ENTITY extra.
        waitFor(() -> refreshRequests().stream().anyMatch(work -> work.getSerializableExtra("ADDRESS_ENTITY") instanceof Address
                && "London, UK".equals(((Address) work.getSerializableExtra("ADDRESS_ENTITY")).getFormatted_address())));
        Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        // One service instance handles every refresh request in turn, to show state from one
        // request does not spill into the next.
        JobIntentService service = Robolectric.buildService(WidgetTransService.class).create().get();
        for (Intent work : refreshRequests()) {
            handle.invoke(service, work);
        }
        // The requests were handled by hand, so the queue is emptied to keep them from running
        // again.
        WorkQueue.WORK.clear();
        waitFor(() -> ApplicationModules.getInstants().getWeatherData(app, PARIS) != null
                && ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278") != null);
        // The two forecasts differ in time zone, proving each was fetched for its own place.
        assertEquals("Europe/Paris", ApplicationModules.getInstants().getWeatherData(app, PARIS).getTimezone());
        assertEquals("Europe/London", ApplicationModules.getInstants().getWeatherData(app, "51.5074,-0.1278").getTimezone());
        waitFor(() -> text(ids[0], R.id.tv_address_widget).equals("Paris, France") && text(ids[1], R.id.tv_address_widget).equals("London, UK"));
    }

    /** J32 and the cache key: the forecast the home page saved is what the widget shows. */
    @Test
    public void forecastSavedByHomePageIsWhatNewTransWidgetShows() {
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // With KEY_REMEMBER set, the settings screen forwards at once; the next line builds the
        // main screen from that forwarded intent.
        Robolectric.buildActivity(SettingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Waits until the main screen has stored the Paris forecast under the same key the widget
        // reads.
        StandIn.idleUntil(() -> ApplicationModules.getInstants().getWeatherData(app, PARIS) != null);
        WeatherEntity saved = ApplicationModules.getInstants().getWeatherData(app, PARIS);

        int id = place(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        waitFor(() -> !text(id, R.id.tv_address_widget).isEmpty());
        assertEquals("Paris, France", text(id, R.id.tv_address_widget));
        assertEquals(celsius(saved.getCurrently().getTemperature()), text(id, R.id.tv_temperature_widget));
        // No refresh request is queued because the forecast was already cached.
        assertEquals(0, refreshRequests().size());
    }

    /** J33: KWidgetProvider's extra fields and its six hourly slots. */
    @Test
    public void kWidgetShowsHourlySlots() throws Exception {
        int id = place(KWidgetProvider.class, R.layout.layout_kwidget);
        waitFor(() -> text(id, R.id.tv_address_widget).equals("--"));
        runWork();
        waitFor(() -> !text(id, R.id.tv_address_widget).equals("--"));
        WeatherEntity cached = ApplicationModules.getInstants().getWeatherData(app, PARIS);
        // The first hourly entry drives slot 1 of the hourly row.
        DataHour first = cached.getHourly().getData().get(0);
        assertEquals(celsius(cached.getCurrently().getTemperature()), text(id, R.id.tv_temperature_widget));
        // Humidity is stored as a fraction and shown as a rounded percentage, so 0.65 shows "65%".
        assertEquals(Math.round(cached.getCurrently().getHumidity() * 100) + "%", text(id, R.id.hudimity));
        // The slot converts and then rounds once, rather than through celsius(), which rounds the
        // Fahrenheit value first.
        assertEquals(Math.round((first.getTemperature() - 32) * 5 / 9) + "°C", text(id, R.id.temp_1));
        // Hourly times are epoch seconds, multiplied by 1000 and formatted as HH:mm in the default
        // time zone.
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(first.getTime() * 1000L)), text(id, R.id.time_1));
        assertEquals(celsius(cached.getDaily().getData().get(0).getTemperatureMax()) + "°C", text(id, R.id.max_temp));
    }

    /** J30-J33: two widgets of one kind, updated by one provider instance, are both drawn. */
    @Test
    public void everyPlacedWidgetIsDrawn() throws Exception {
        List<Class<? extends AppWidgetProvider>> kinds = List.of(WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class, KWidgetProvider.class);
        int[] layouts = {R.layout.view_widget, R.layout.view_widget_trans, R.layout.view_widget_new_trans, R.layout.layout_kwidget};
        for (int kind = 0; kind < layouts.length; kind++) {
            // Two widgets share one update; the first is then checked after the second has been
            // pressed with no button.
            int[] ids = place(kinds.get(kind), layouts[kind], 2);
            press(ids[1], 0);
            assertEquals("Paris, France", text(ids[0], R.id.tv_address_widget));
        }
    }

    /** J36: tapping the widget opens the app on the widget's place, which shows its weather once the start-up's lookups are in. */
    @Test
    public void tapOpensAppOnTheWidgetsPlace() throws Exception {
        Preference.addDataBase(app, place("London, UK", 51.5074, -0.1278));
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        int id = place(WidgetProviderTrans.class, R.layout.view_widget_trans);
        press(id, 0);
        // Next moves the widget to London, saved position 1.
        press(id, R.id.iv_next_widget);

        // Tapping the widget's root starts SettingActivity, which the next line builds so its
        // forward to MainActivity is queued.
        widgets.getViewFor(id).findViewById(R.id.ll_widget).performClick();
        Robolectric.buildActivity(SettingActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        // London is saved position 1 and the pager puts a wrap-around page first, so it shows as
        // pager item 2.
        waitFor(() -> pager.getCurrentItem() == 2);
        waitFor(() -> "London, UK".equals(String.valueOf(((TextView) main.findViewById(R.id.tvTitle)).getText())));
        waitFor(() -> ApplicationModules.getCurrentAddress(app) != null);
        StandIn.idleUntilQuiet();
        View page = ((AddressPagerAdapter) pager.getAdapter()).getFragment(2).getView();
        // Only checks that some temperature text appears on London's page once the start-up work
        // has settled.
        waitFor(() -> ((TextView) page.findViewById(R.id.tvTemperature)).getText().length() > 0);
    }

    /**
     * The current hour: `currently` when it is from this hour, else this hour's hourly entry; data
     * 30 minutes old is fetched again.
     */
    @Test
    public void currentHourComesFromCurrentlyElseTheHourlyEntry() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Currently is stamped this hour and the data is fresh, so the widget uses currently's
        // 50°F.
        save(now, System.currentTimeMillis());
        int id = place(WidgetProvider.class, R.layout.view_widget);
        // 50°F passes through celsius() as 10.
        waitFor(() -> text(id, R.id.tv_temperature_widget).equals("10"));
        assertEquals("Currently", text(id, R.id.tv_summary_widget));
        assertEquals(0, refreshRequests().size());

        // Currently is now an hour old and the data 31 minutes old, past the 30-minute limit.
        save(now - 3600, System.currentTimeMillis() - 31 * 60 * 1000);
        WeatherUtils.updateWidgets(app);
        // This hour's hourly entry, 68°F, shows as 20.
        waitFor(() -> text(id, R.id.tv_temperature_widget).equals("20"));
        assertEquals("This hour", text(id, R.id.tv_summary_widget));
        // The stale data triggers exactly one refresh request.
        assertEquals(1, refreshRequests().size());
        runWork();
        waitFor(() -> System.currentTimeMillis() - ApplicationModules.getInstants().getWeatherData(app, PARIS).getUpdatedTime() < 60000);
    }

    private void save(long currentlyTime, long updatedTime) {
        long now = System.currentTimeMillis() / 1000;
        // Two hourly entries: the previous hour at 41°F and the current hour at 68°F, with
        // currently at 50°F and the given updatedTime.
        WeatherEntity entity = WeatherUtils.parseWeather("{\"offset\":\"0\",\"currently\":{\"time\":" + currentlyTime
                + ",\"temperature\":50,\"summary\":\"Currently\"},\"hourly\":{\"data\":[{\"time\":" + (now - 3600)
                + ",\"temperature\":41,\"summary\":\"Last hour\"},{\"time\":" + now
                + ",\"temperature\":68,\"summary\":\"This hour\"}]},\"updatedTime\":" + updatedTime + "}");
        // Stored under the Paris key, so the Paris widget reads it without any fetch.
        ApplicationModules.getInstants().saveWeatherData(app, PARIS, entity);
    }

    /** J42: next from the last place and previous from the first wrap around; a new widget starts at 0. */
    @Test
    public void navigatorWrapsAround() {
        Preference.addDataBase(app, place("London, UK", 51.5074, -0.1278));
        Preference.addDataBase(app, place("Tokyo, Japan", 35.6762, 139.6503));
        // Widget id 7 has no stored state before this call.
        WidgetAddressNavigator navigator = new WidgetAddressNavigator();
        // With nothing stored for widget 7, next gives position 0.
        navigator.showNextAddress(app, 7);
        assertEquals(0, WidgetStateStore.getAddressPosition(app, 7));
        navigator.showPreviousAddress(app, 7);
        // Previous from 0 wraps to 2, the last of the three saved places.
        assertEquals(2, WidgetStateStore.getAddressPosition(app, 7));
        // Moving also stores the place's "lat,lng" id, here Tokyo's.
        assertEquals("35.6762,139.6503", WidgetStateStore.getAddressId(app, 7));
        navigator.showNextAddress(app, 7);
        // Next from the last position wraps back to 0, Paris.
        assertEquals(0, WidgetStateStore.getAddressPosition(app, 7));
        assertEquals(PARIS, WidgetStateStore.getAddressId(app, 7));
    }
}
