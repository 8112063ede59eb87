// Stand-in for the app maker's private rate dialog com.chanel.lib.RateDialogActivity (no registry
// serves it): a dialog-styled screen asking the user to rate the app, started by
// com.lib.rate.RateHelper. PREF_NAME/KEY_LAUNCH_COUNT hold how many times it has been shown.
// A rating of at least the requested stars opens the app's store page; any way of leaving the
// screen is reported through RateDialogState.
package com.chanel.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RateDialogActivity extends Activity {
    public static final String PREF_NAME = "com.chanel.lib.RATE_DIALOG";
    public static final String KEY_LAUNCH_COUNT = "KEY_LAUNCH_COUNT";

    public static final String EXTRA_TITLE_RES = "com.chanel.lib.EXTRA_TITLE_RES";
    public static final String EXTRA_MESSAGE_RES = "com.chanel.lib.EXTRA_MESSAGE_RES";
    public static final String EXTRA_STORE_MIN_STARS = "com.chanel.lib.EXTRA_STORE_MIN_STARS";

    private static final int STAR_COUNT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int titleRes = intent.getIntExtra(EXTRA_TITLE_RES, -1);
        int messageRes = intent.getIntExtra(EXTRA_MESSAGE_RES, -1);
        final int storeMinStars = intent.getIntExtra(EXTRA_STORE_MIN_STARS, STAR_COUNT);
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding / 2);

        TextView title = new TextView(this);
        title.setTextSize(20);
        title.setText(titleRes != -1 ? getString(titleRes) : "Rate this app");
        root.addView(title);

        TextView message = new TextView(this);
        message.setTextSize(16);
        message.setPadding(0, padding / 2, 0, padding / 2);
        message.setText(messageRes != -1 ? getString(messageRes)
                : "If you enjoy using this app, please take a moment to rate it.");
        root.addView(message);

        RatingBar ratingBar = new RatingBar(this);
        ratingBar.setNumStars(STAR_COUNT);
        ratingBar.setStepSize(1f);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (!fromUser) {
                    return;
                }
                if (rating >= storeMinStars) {
                    openStorePage();
                }
                finish();
            }
        });
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(ratingBar, barParams);

        Button later = new Button(this);
        later.setText("Later");
        later.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams laterParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        laterParams.gravity = Gravity.END;
        root.addView(later, laterParams);

        setContentView(root);
    }

    private void openStorePage() {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) {
            RateDialogState.setClosed(true);
        }
    }
}
