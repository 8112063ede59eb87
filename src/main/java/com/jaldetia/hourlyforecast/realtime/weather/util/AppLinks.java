/*
 * Opens Play Store pages and the share sheet by starting view and send intents from any Context.
 * openUrl is the single path for store links. shareApp instead builds a plain-text intent and
 * wraps it in a chooser. The more-apps, pro and developer links all open one developer page.
 */
package com.jaldetia.hourlyforecast.realtime.weather.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jaldetia.hourlyforecast.realtime.weather.R;

/**
 * Store pages and sharing. Activities are started as a new task because some callers are
 * services.
 */
public class AppLinks {
    private static final String DEVELOPER_PAGE = "https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID";

    /**
     * Built from the running package name, so the link follows whatever application id the app is
     * built with.
     */
    private static String getAppPage(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    private static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires FLAG_ACTIVITY_NEW_TASK when startActivity is called from a Context that
        // is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void openAppStorePage(Context context) {
        openUrl(context, getAppPage(context));
    }

    /**
     * Rating opens the same store page as openAppStorePage.
     */
    public static void rateApp(Context context) {
        openAppStorePage(context);
    }

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        // The text is the app name, a line break, then the store link.
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.app_name) + "\n" + getAppPage(context));
        Intent chooser = Intent.createChooser(intent, context.getString(R.string.app_name));
        // The flag goes on the chooser, because the chooser is the intent actually started.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    public static void openMoreApps(Context context) {
        openUrl(context, DEVELOPER_PAGE);
    }

    /**
     * The version without ads is listed on the developer's store page.
     */
    public static void openProVersion(Context context) {
        openUrl(context, DEVELOPER_PAGE);
    }

    public static void openDeveloperStorePage(Context context) {
        openUrl(context, DEVELOPER_PAGE);
    }
}
