/*
 * Robolectric tests of the saved-places flow across MainActivity, MyLocationActivity and
 * SearchLocationActivity, with network replies from the server that StandIn starts. Robolectric
 * only records an activity start, so each test builds the next screen itself from the intent the
 * previous screen asked for. returnResult then feeds the finished screen's result back to its
 * caller. The main looper is idled by hand after each step. Places are seeded through Preference
 * before MainActivity starts, and KEY_CURRENT_LOCATION is on unless a test turns it off.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** J14 the saved-places screen, J15 search and add, J16 delete, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private Application app;

    @Before
    public void firstRunDone() {
        StandIn.start();
        app = RuntimeEnvironment.getApplication();
        // Detection is on for every test, and the test that needs it off sets it itself.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    @After
    public void settle() {
        // Waits for leftover AsyncTasks and delivers their results, so none lands in the next
        // test.
        StandIn.settle();
    }

    @Test
    public void choosingAPlaceShowsItsPageAndTheSwitchTurnsDetectionOff() {
        // Saved before startMain, so the main screen reads both places when it builds its list.
        savePlace("Paris, France", 48.8566, 2.3522);
        savePlace("Tokyo, Japan", 35.6762, 139.6503);
        MainActivity main = startMain();
        ShadowActivity.IntentForResult open = openPlaces(main);
        // Robolectric does not launch the requested screen, so it is built here from the recorded
        // intent.
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();
        // Rows follow the order the places were saved.
        assertEquals(List.of("Paris, France", "Tokyo, Japan"), rowTexts(places));

        places.findViewById(R.id.tg_current_location).performClick();
        // The default of true makes this fail if the switch wrote nothing at all.
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", app, true));
        // Row 1 is Tokyo. Choosing a row, not pressing back, is what closes the screen here.
        row(places, 1).findViewById(R.id.ll_my_location).performClick();
        assertTrue(places.isFinishing());
        // Main receives the chosen place and moves its pager and title to it.
        returnResult(main, open, places);

        // Main's list is now [Paris, Tokyo, ad]: Tokyo is index 1, on page 2.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("Tokyo, Japan", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void searchAddsAPlaceTheServerFound() {
        // No places are saved and detection is on, so main's list starts with the current place
        // only.
        MainActivity main = startMain();
        ShadowActivity.IntentForResult open = openPlaces(main);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();
        // The add row asks for the search screen, recorded for result.
        places.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult add = shadowOf(places).getNextStartedActivityForResult();
        SearchLocationActivity search = startSearch(add.intent);
        EditText box = search.findViewById(R.id.et_search_location);
        ListView results = search.findViewById(R.id.lv_search_location);

        // A name with no server match ends in the no-result toast, which the next line waits for.
        box.setText("Zzyzx");
        StandIn.idleUntil(() -> search.getString(R.string.lbl_no_result_found).equals(ShadowToast.getTextOfLatestToast()));
        // Replacing the text starts a new search, and the wait holds until exactly one row
        // arrives.
        box.setText("Anchorage");
        StandIn.idleUntil(() -> results.getCount() == 1);
        // ListView creates no child rows until populated, and getChildAt needs them.
        shadowOf(results).populateItems();
        assertEquals("Anchorage, Alaska, United States",
                ((TextView) results.getChildAt(0).findViewById(R.id.tv_info_location_search)).getText().toString());
        // Tapping a result saves the place at once, before any result is returned.
        results.getChildAt(0).findViewById(R.id.ll_item_search).performClick();

        // Index 0 because the list was empty before this test added the place.
        Address added = Preference.getAddressList(app).get(0);
        assertEquals("Anchorage, Alaska, United States", added.getFormatted_address());
        // A delta of 1e-9 requires the coordinates from the reply to be kept as sent.
        assertEquals(61.2181, added.getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(-149.9003, added.getGeometry().getLocation().getLng(), 1e-9);
        // The places screen reloads its rows from the saved list when the search screen's result
        // arrives.
        returnResult(places, add, search);
        assertEquals(List.of("Anchorage, Alaska, United States"), rowTexts(places));
        // With detection on, the places screen lets the back button close it.
        tapBack(places);
        returnResult(main, open, places);

        // Main's list is now [New York (current), Anchorage, ad]; a swipe to page 2 shows Anchorage.
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anchorage, Alaska, United States", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void deletingAPlaceShrinksTheListAndThePager() {
        savePlace("Paris, France", 48.8566, 2.3522);
        savePlace("Tokyo, Japan", 35.6762, 139.6503);
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        // Two saved places give six pages.
        assertEquals(6, pager.getAdapter().getCount());
        ShadowActivity.IntentForResult open = openPlaces(main);
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();

        // Row 0 is Paris, and the delete button opens a confirmation dialog before anything is
        // removed.
        row(places, 0).findViewById(R.id.ivDelete).performClick();
        // Only the positive button deletes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the deletion posted before reading the saved list and the rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Preference.getAddressList(app).size());
        assertEquals(List.of("Tokyo, Japan"), rowTexts(places));
        tapBack(places);
        returnResult(main, open, places);
        // Removing one saved place removes exactly one page, so six becomes five.
        assertEquals(5, pager.getAdapter().getCount());
    }

    @Test
    public void leavingWithNoPlaceAndDetectionOffIsRefused() {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        // Started on its own, without the main screen, since only its back handling is under test.
        MyLocationActivity places = Robolectric.buildActivity(MyLocationActivity.class,
                new Intent(app, MyLocationActivity.class)).setup().get();
        // The toolbar's up button, a key-event back and onBackPressed are each tried, and none may
        // finish the screen.
        tapBack(places);
        places.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        places.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        places.onBackPressed();
        assertFalse(places.isFinishing());
        // The refusal is shown as a toast with the txt_detele_back text.
        assertEquals(places.getString(R.string.txt_detele_back), ShadowToast.getTextOfLatestToast());

        // Turning detection back on lifts the refusal, so the same back tap now finishes the
        // screen.
        places.findViewById(R.id.tg_current_location).performClick();
        tapBack(places);
        assertTrue(places.isFinishing());
    }

    @Test
    public void localSearchShowsAtMostFiftyPlaces() {
        SearchLocationActivity search = startSearch(new Intent(app, SearchLocationActivity.class));
        ListView results = search.findViewById(R.id.lv_search_location);
        // Every one of the 53 bundled cities is written "City, Country".
        ((EditText) search.findViewById(R.id.et_search_location)).setText(",");
        // The search runs off the main thread, so the test waits until any rows are shown.
        StandIn.idleUntil(() -> results.getCount() > 0);
        // All 53 cities contain the comma, but the list stops at 50.
        assertEquals(50, results.getCount());
    }

    /** Tapping the label searches the server; the keyboard's trailing space still lets its answer show. */
    @Test
    public void aServerSearchForTextWithATrailingSpaceShowsItsAnswer() {
        SearchLocationActivity search = startSearch(new Intent(app, SearchLocationActivity.class));
        ListView results = search.findViewById(R.id.lv_search_location);
        View label = search.findViewById(R.id.tv_recent_address_searched);
        ((EditText) search.findViewById(R.id.et_search_location)).setText("Paris ");
        // The label becomes visible only after text is typed.
        StandIn.idleUntil(() -> label.getVisibility() == View.VISIBLE);
        // The tap sends the query to the server rather than the bundled cities.
        label.performClick();
        // Waits for the Volley request queue to drain and for the reply's handler to run.
        StandIn.idleUntilQuiet();
        // The progress bar hides only once the reply has been handled.
        assertEquals(View.GONE, search.findViewById(R.id.progressBar).getVisibility());
        shadowOf(results).populateItems();
        assertEquals("Paris, Île-de-France, France",
                ((TextView) results.getChildAt(0).findViewById(R.id.tv_info_location_search)).getText().toString());
    }

    private void savePlace(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        // Written to the same store that Preference.getAddressList reads, and that the screens
        // load from.
        Preference.addDataBase(app, address);
    }

    /** Starts the main screen from its intent, plays past the splash and waits for the IP place. */
    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Eight seconds of app time pass at once, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The IP lookup answers on a network thread, so this waits in real time until the current
        // address is stored.
        StandIn.idleUntil(() -> ApplicationModules.getCurrentAddress(app) != null);
        return main;
    }

    /** Taps the toolbar title, which opens the saved-places screen. */
    private static ShadowActivity.IntentForResult openPlaces(MainActivity main) {
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
        // Fails early if the title opened any screen other than the saved-places one.
        assertEquals(MyLocationActivity.class.getName(), open.intent.getComponent().getClassName());
        return open;
    }

    /** Starts the search screen and waits for its background load of the famous cities. */
    private SearchLocationActivity startSearch(Intent intent) {
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, intent).setup().get();
        // getFamousCities stays null until the background load has finished.
        StandIn.idleUntil(() -> ApplicationModules.getInstants().getFamousCities(app) != null);
        return search;
    }

    private static View row(MyLocationActivity places, int position) {
        RecyclerView list = places.findViewById(R.id.rv_my_location);
        // RecyclerView binds no rows until measured and laid out. 720 by 1280 pixels leaves room
        // for the few rows used here.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        // findViewHolderForAdapterPosition returns null for a row outside the laid-out area, so a
        // row off screen would throw here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> rowTexts(MyLocationActivity places) {
        List<String> texts = new ArrayList<>();
        // The count comes from the adapter, not the child views, so every row is read even before
        // layout.
        int count = ((RecyclerView) places.findViewById(R.id.rv_my_location)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            texts.add(((TextView) row(places, i).findViewById(R.id.tvInfoLocation)).getText().toString());
        }
        return texts;
    }

    private static void tapBack(MyLocationActivity places) {
        Toolbar toolbar = places.findViewById(R.id.toolbar_edit);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The toolbar's up arrow is one of its ImageButton children, and every such child is
            // clicked.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    /** Hands a finished screen's result back to the one that started it, as the system does. */
    private static void returnResult(android.app.Activity caller, ShadowActivity.IntentForResult started, android.app.Activity finished) {
        // receiveResult delivers onActivityResult to the caller with the result code and data read
        // from the finished screen's shadow.
        shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // Runs whatever the caller posted while handling the result before the test reads its
        // views.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
