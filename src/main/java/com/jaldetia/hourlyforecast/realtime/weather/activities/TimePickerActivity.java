/*
 * Shows a time picker preset from the stored notification time, then writes the chosen hour and
 * minute back to the default preferences through PreferenceHelper. Cancel and the back key leave
 * without saving and without setting a result, so only Done returns RESULT_OK. The extra selects
 * one slot in the three parallel arrays below, so the title, the hour key and the default hour
 * always belong to the same time of day.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.jaldetia.hourlyforecast.realtime.weather.R;
import com.jaldetia.hourlyforecast.realtime.weather.database.PreferenceHelper;

/**
 * Picks the time of one daily notification. Extra "key_time_type_notify" is 0 morning, 1
 * afternoon, 2 night. Done stores the hour (24 h) under that time's key and the minutes under the
 * minutes key all three share, the keys NotificationSetting reads, and returns RESULT_OK.
 */
public class TimePickerActivity extends AppCompatActivity {

    /**
     * The three arrays are parallel and indexed by timeType, so their order must stay morning,
     * afternoon, night.
     */
    private static final String[] HOUR_KEYS = {"key_notiff_hour_morning", "key_notiff_hour_afternoon", "key_notiff_hour_night"};
    private static final int[] DEFAULT_HOURS = {6, 12, 18};
    private static final int[] TITLES = {R.string.time_picker_morning, R.string.time_picker_afternoon, R.string.time_picker_night};

    private TimePicker timePicker;
    private int timeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_picker);
        // A missing extra falls back to 0, the morning slot; a value outside 0..2 would index past
        // the arrays.
        timeType = getIntent().getIntExtra("key_time_type_notify", 0);

        ((TextView) findViewById(R.id.tv_time_picker_title)).setText(TITLES[timeType]);
        timePicker = findViewById(R.id.time_picker);
        timePicker.setCurrentHour(PreferenceHelper.getIntSPR(HOUR_KEYS[timeType], this, DEFAULT_HOURS[timeType]));
        // Because the minute key is shared, choosing 45 minutes for the night also shows 45 the
        // next time the morning picker opens.
        timePicker.setCurrentMinute(PreferenceHelper.getIntSPR("key_notiff_minutes", this, 0));

        findViewById(R.id.btn_time_picker_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.btn_time_picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferenceHelper.saveIntSPR(HOUR_KEYS[timeType], timePicker.getCurrentHour(), TimePickerActivity.this);
                PreferenceHelper.saveIntSPR("key_notiff_minutes", timePicker.getCurrentMinute(), TimePickerActivity.this);
                setResult(RESULT_OK);
                finish();
                // Called after finish so the closing uses the same slide animation as the back
                // key.
                overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }
}
