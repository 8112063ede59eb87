/*
 * Exercises the main screen's drawer rows, its back-key handling with the rate and exit dialogs,
 * the open-app ad, the gift icon and the get-pro prompt under Robolectric. Each test seeds
 * SharedPreferences first, then calls start(). start() builds MainActivity, advances the main
 * looper eight seconds, waits on StandIn.idleUntilQuiet and drops intents started during launch.
 * After that, getNextStartedActivity sees only the action under test. The remaining helpers tap a
 * drawer row and return its intent, send a back press, draw frames so the drawer slides, and
 * advance the looper clock.
 */
package com.jaldetia.hourlyforecast.realtime.weather.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.chanel.lib.RateDialogActivity;
import com.google.android.gms.ads.AdView;
import com.jaldetia.hourlyforecast.realtime.weather.MainActivity;
import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.StandIn;
import com.jaldetia.hourlyforecast.realtime.weather.fragments.NavigationDrawerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Locale;

/** J21 drawer actions, J22 back with the rate and exit dialogs, J23 ads and the get-pro prompt. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {
    /**
     * The more-apps and remove-ads actions open this page. The website row opens it with an hl
     * language parameter added.
     */
    private static final String DEVELOPER_PAGE = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app keeps the get-pro counter, its disable flag and the open-ad timestamp in these
     * default preferences.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        // Runs before every test, so each activity built by start() finds StandIn already running.
        StandIn.start();
    }

    /** J21: each drawer row starts the intent the app builds. */
    @Test
    public void drawerRowsStartShareStoreAndMailIntents() {
        MainActivity main = start();
        // Built from the package name. The share text must end with it, and the rate row must open
        // it.
        String appPage = "https://play.google.com/store/apps/details?id=" + app.getPackageName();

        // The share row starts a chooser; the SEND intent itself travels inside EXTRA_INTENT.
        Intent send = tap(main, R.id.llShare).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(appPage));
        assertEquals(appPage, tap(main, R.id.llRate).getDataString());
        assertEquals(DEVELOPER_PAGE, tap(main, R.id.llMoreApp).getDataString());
        // The language comes from the default locale; under an English locale the suffix is
        // &hl=en.
        assertEquals(DEVELOPER_PAGE + "&hl=" + Locale.getDefault().getLanguage(), tap(main, R.id.ll_website).getDataString());
        Intent feedback = tap(main, R.id.llfeedback);
        assertEquals("mailto:feedback@weather-app.example", feedback.getDataString());
        assertEquals("Feedback bggraph1.0", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        // Report-a-problem uses the same subject suffix as feedback.
        assertEquals("Report a problem bggraph1.0", tap(main, R.id.llReportProblem).getStringExtra(Intent.EXTRA_SUBJECT));

        // Remove-ads shows a MaterialDialog. Its positive button opens the store page and sets
        // GET_PRO_APP_VERSION_DISABLE.
        main.findViewById(R.id.navigation_drawer).findViewById(R.id.llRemoveAds).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + DEVELOPER_PAGE, store.getAction() + " " + store.getDataString());
        assertTrue(prefs.getBoolean("GET_PRO_APP_VERSION_DISABLE", false));
    }

    /** J22: back closes the drawer, then asks in the exit dialog; "never show again" sticks. */
    @Test
    public void backClosesTheDrawerThenTheExitDialogFinishes() {
        // A launch count of 3 makes back show the exit dialog rather than the rate dialog, as the
        // next test contrasts.
        rateDialogShownTimes(3);
        MainActivity main = start();
        ViewGroup toolbar = main.findViewById(R.id.toolbar);
        // The toolbar's ImageButton is its navigation button, which opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        // The drawer opens by animation, so frames are drawn before isDrawerOpen is checked, and
        // again after back.
        frames(main);
        assertTrue(NavigationDrawerFragment.drawerLayout.isDrawerOpen(NavigationDrawerFragment.drawerView));
        // While the drawer is open, back only closes it; no dialog appears.
        back(main);
        frames(main);
        assertFalse(NavigationDrawerFragment.drawerLayout.isDrawerOpen(NavigationDrawerFragment.drawerView));

        // With the drawer closed, back shows the exit dialog.
        back(main);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_exit_app), ((TextView) exit.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((ViewGroup) exit.findViewById(R.id.ll_ads_container_exit)).getChildAt(0) instanceof AdView);
        // Ticking "never show again" writes EXIT_APP_SEL at once, before any button is pressed.
        exit.findViewById(R.id.cb_never_show_again).performClick();
        assertTrue(main.getSharedPreferences("com.jaldetia.hourlyforecast.realtime.weather.EXIT_APP_PREF", 0)
                .getBoolean("EXIT_APP_SEL", false));
        // Finishing is delayed: after 149 ms the activity is not finishing, and after one more
        // millisecond, 150 ms in all, it is.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(149);
        assertFalse(main.isFinishing());
        idle(1);
        assertTrue(main.isFinishing());

        // The new activity reads the stored EXIT_APP_SEL, so back finishes it right away with no
        // dialog.
        MainActivity again = start();
        back(again);
        assertTrue(again.isFinishing());
    }

    /** J22 rule: at a launch count of 2 back shows the rate dialog and the app closes after it; at 3 the exit dialog. */
    @Test
    public void launchCountChoosesTheRateDialogOrTheExitDialog() {
        // With a launch count of 2, back starts RateDialogActivity instead of the exit dialog.
        rateDialogShownTimes(2);
        MainActivity main = start();
        back(main);
        Intent rate = shadowOf(app).getNextStartedActivity();
        assertEquals(RateDialogActivity.class.getName(), rate.getComponent().getClassName());
        // The rate screen is built from the recorded intent, backed out of and destroyed. The main
        // activity finishes within the following 200 ms.
        ActivityController<RateDialogActivity> dialog = Robolectric.buildActivity(RateDialogActivity.class, rate).setup();
        dialog.get().onBackPressed();
        dialog.pause().stop().destroy();
        idle(200);
        assertTrue(main.isFinishing());

        // A second launch in the same test no longer picks the rate dialog. Back shows a showing
        // AlertDialog and the activity stays open.
        MainActivity again = start();
        back(again);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(again.isFinishing());
    }

    /** J23: the open ad runs before the splash goes, the gift shows once loaded; the third start asks for the pro. */
    @Test
    public void adsFillAndTheThirdStartAsksForThePro() {
        // The counter starts at 2. After this launch it reads 5 and the pro dialog is showing.
        prefs.edit().putInt("GET_PRO_APP_VERSION", 2).apply();
        MainActivity main = start();
        // A non-zero timestamp shows the open-app ad ran during start-up.
        assertTrue(prefs.getLong("KEY_TIME_SHOW_ADS_OPA", 0) > 0);
        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());
        View gift = main.findViewById(R.id.iv_gift_home);
        assertEquals(View.VISIBLE, gift.getVisibility());

        MaterialDialog pro = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.lbl_get_pro_version_title), pro.getContentView().getText().toString());
        assertEquals(5, prefs.getInt("GET_PRO_APP_VERSION", 0));
        // The neutral button sets the disable flag, so the prompt is not asked again.
        pro.getActionButton(DialogAction.NEUTRAL).performClick();
        assertTrue(prefs.getBoolean("GET_PRO_APP_VERSION_DISABLE", false));

        gift.performClick();
        assertEquals(View.GONE, gift.getVisibility());
    }

    /** J23 rule: the open-app ad is shown again only 10 minutes after the last one. */
    @Test
    public void openAdIsSpacedTenMinutes() {
        // Nine minutes since the last ad is too soon. No ad is shown, and the stored timestamp is
        // left unchanged.
        long shown = System.currentTimeMillis() - 9 * 60 * 1000;
        prefs.edit().putLong("KEY_TIME_SHOW_ADS_OPA", shown).apply();
        start();
        assertEquals(shown, prefs.getLong("KEY_TIME_SHOW_ADS_OPA", 0));

        // Ten minutes is enough. The launch shows the ad and stores a newer timestamp.
        shown = System.currentTimeMillis() - 10 * 60 * 1000;
        prefs.edit().putLong("KEY_TIME_SHOW_ADS_OPA", shown).apply();
        start();
        assertTrue(prefs.getLong("KEY_TIME_SHOW_ADS_OPA", 0) > shown);
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        // Eight seconds of looper time lets delayed start-up work run, including the splash and
        // the ads, before the test looks.
        idle(8000);
        StandIn.idleUntilQuiet();
        // Clears intents started during launch so each test's getNextStartedActivity returns only
        // its own action.
        shadowOf(app).clearNextStartedActivities();
        return main;
    }

    private void rateDialogShownTimes(int count) {
        // The launch count lives in RateDialogActivity's own preferences file and must be set
        // before start().
        app.getSharedPreferences(RateDialogActivity.PREF_NAME, 0).edit().putInt(RateDialogActivity.KEY_LAUNCH_COUNT, count).apply();
    }

    /**
     * Returns the next intent the app started after the click, or null if the row started nothing.
     */
    private Intent tap(MainActivity main, int drawerRow) {
        main.findViewById(R.id.navigation_drawer).findViewById(drawerRow).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Sends a full press, key down then key up. idle(0) then runs tasks already due, so dialogs
     * and started intents can be seen.
     */
    private static void back(Activity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    /** Draws a second of frames, which moves the drawer's slide. */
    private static void frames(Activity activity) {
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        // Sixty frames at 16 ms each advance the clock about 960 ms, drawing the whole window
        // after each step.
        for (int i = 0; i < 60; i++) {
            idle(16);
            activity.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
    }

    /**
     * Advances the paused main looper's clock by the given time and runs every task that falls
     * due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
