/*
 * Drives the app as a user would under Robolectric. It resolves and opens the launcher activity,
 * then advances app time in 100 ms steps, opening any activity of this package that the app
 * starts. Next it replays the named taps on whatever activity is then on top. Finally it lays out,
 * prints and draws that activity. The field top is the shared state: open replaces it, and the
 * taps, the text and the screenshot all use its latest value.
 */
package com.jaldetia.hourlyforecast.realtime.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (see README), not a test: plays the device. Robolectric creates the Application;
 * this starts the launcher activity from its MAIN/LAUNCHER intent, runs the main looper, starts each
 * activity the app asks for, taps the views named in -Dstart.taps (comma-separated id names) in order,
 * then prints the visible text of the activity on top and writes target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON) // the Application is created after the stand-in starts
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /**
     * The most recently opened activity, replaced each time open runs.
     */
    private Activity top;

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + StandIn.start());
        // Under lazy loading this first call creates the Application, so it must follow
        // StandIn.start.
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app's own launcher entries.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The first match is used. If the app has no launcher activity, get(0) throws.
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        // setClassName fills in the component that open reads back.
        launch.setClassName(app, info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(launch);
        // Reads the system property start.seconds. The default of 8 means 80 steps of 100 ms.
        run(Integer.getInteger("start.seconds", 8));
        // An empty property splits into one empty name, which the blank check skips.
        for (String name : System.getProperty("start.taps", "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            // getIdentifier returns 0 for a name with no id resource. Each tap is looked up on
            // top, which an earlier tap may have replaced.
            View view = top.findViewById(app.getResources().getIdentifier(name.trim(), "id", app.getPackageName()));
            System.out.println("tap " + name + (view == null ? ": not on screen" : ""));
            if (view != null) {
                // performClick runs the click listeners at once. The 3 seconds of app time that
                // follow let posted work and newly started activities run.
                view.performClick();
                run(3);
            }
        }
        System.out.println("== " + top.getClass().getName());
        View decor = top.getWindow().getDecorView();
        // 720 by 1280 pixels is the 360 by 640 dp of the qualifiers at xhdpi's 2x density.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        // Printing comes after layout because getGlobalVisibleRect needs laid-out bounds.
        print(decor);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Under the NATIVE graphics mode set on the class, this draws real pixels into the bitmap.
        decor.draw(new Canvas(bitmap));
        File out = new File("target/start/screen.png");
        // The target/start directory is created if absent; it is fine if it already exists.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screenshot: " + out.getAbsolutePath());
    }

    private void open(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException when the component class is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through creation to resumed and visible before it becomes top.
        top = Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the main looper for the given seconds of app time, starting the activities the app starts. */
    private void run(int seconds) throws Exception {
        // Each step advances app time by 100 ms. Example: 8 seconds gives 80 steps and about 1.6 s
        // of real sleep.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // real time for replies from the stand-in server to arrive
            // Each call takes one started intent off the list, so at most one new activity opens
            // per step.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // Intents aimed at other packages, or with no component, are dropped and never opened.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(top.getPackageName())) {
                open(next);
            }
        }
    }

    private static void print(View view) {
        // isShown is false when the view or any ancestor is hidden, and getGlobalVisibleRect is
        // false when the view lies wholly off screen.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) { // on screen only
            return;
        }
        // Empty text views print nothing, so blank lines never appear.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        // Depth-first in child order, so texts print in layout-tree order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
