// Stand-in for the app maker's private helper com.lib.rate.RateHelper (no registry serves it),
// written from its one caller, MainActivity.onBack: showRateDialog(this, 2, -1, 5, -1).
// Arguments: the highest launch count at which the dialog is still shown (the rule
// MainActivity.isRateDialogDue mirrors), the title string resource (-1: built-in text), the fewest
// stars that send the user to the store page, and the message string resource (-1: built-in
// text). Each showing adds one to RateDialogActivity's launch count.
package com.lib.rate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateDialogState;

public class RateHelper {

    /** Returns true when the rate dialog was started; its close is then reported through RateDialogState. */
    public static boolean showRateDialog(Activity activity, int launchTimes, int titleRes, int storeMinStars, int messageRes) {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(RateDialogActivity.PREF_NAME, Context.MODE_PRIVATE);
        int launchCount = prefs.getInt(RateDialogActivity.KEY_LAUNCH_COUNT, 0);
        if (launchCount > launchTimes) {
            return false;
        }
        prefs.edit().putInt(RateDialogActivity.KEY_LAUNCH_COUNT, launchCount + 1).apply();
        RateDialogState.setClosed(false);
        Intent intent = new Intent(activity, RateDialogActivity.class);
        intent.putExtra(RateDialogActivity.EXTRA_TITLE_RES, titleRes);
        intent.putExtra(RateDialogActivity.EXTRA_MESSAGE_RES, messageRes);
        intent.putExtra(RateDialogActivity.EXTRA_STORE_MIN_STARS, storeMinStars);
        activity.startActivity(intent);
        return true;
    }
}
