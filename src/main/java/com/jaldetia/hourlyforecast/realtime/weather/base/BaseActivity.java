/*
 * Base class for the app's activities that ties shared setup and teardown to the activity
 * lifecycle. onCreate builds a dialog through WeatherUtils and registers the activity with
 * AdHolder's temperature and distance unit registries. onDestroy dismisses the dialogs, drops
 * references to them and unregisters from both registries before the superclass teardown runs.
 * Touch dispatch also hides the soft keyboard after a tap ends outside a focused EditText, and
 * activity results are passed on to the attached fragments.
 */
package com.jaldetia.hourlyforecast.realtime.weather.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import androidx.fragment.app.Fragment;
import com.afollestad.materialdialogs.MaterialDialog;

import com.jaldetia.hourlyforecast.realtime.weather.util.WeatherUtils;
import com.jaldetia.hourlyforecast.realtime.weather.weather.AdHolder;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.permission.PermissionListener;
import com.jaldetia.hourlyforecast.realtime.weather.weather.listener.result.ActivityResultListener;

public abstract class BaseActivity extends AppCompatActivity implements BaseView,
                                                          LoadingView,
                                                          ActivityResultListener,
                                                          PermissionListener {
    private ProgressDialog progressDialog;
    private MaterialDialog dialog;

    private void initDialog() {
        this.dialog = WeatherUtils.createDialog(this);
    }

    // Hides the soft keyboard when a touch ends outside the focused EditText.
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Focus is captured before dispatch. Only a touch that began with an EditText focused, and
        // after which some view still has focus, can hide the keyboard.
        View currentFocus = getCurrentFocus();
        boolean handled = super.dispatchTouchEvent(motionEvent);
        if (currentFocus instanceof EditText && getCurrentFocus() != null) {
            View focusedView = getCurrentFocus();
            int[] location = new int[2];
            focusedView.getLocationOnScreen(location);
            // Raw screen coordinates are shifted into the focused view's parent space so they
            // compare against getLeft and getRight. For example, a view at screen x 100 with left
            // 20 and a touch at raw x 90 gives 90 + 20 - 100 = 10, which is left of 20 and
            // therefore outside the view.
            float x = motionEvent.getRawX() + focusedView.getLeft() - location[0];
            float y = motionEvent.getRawY() + focusedView.getTop() - location[1];
            // The keyboard hides only when a touch ends outside the view.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && (x < focusedView.getLeft() || x >= focusedView.getRight() || y < focusedView.getTop() || y > focusedView.getBottom())) {
                // If the window has no focused view by now, the null focus throws and the
                // exception is swallowed; the dispatch result is returned either way.
                try {
                    ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
                } catch (Exception unused) {
                }
            }
        }
        return handled;
    }

    public Context getContext() {
        return this;
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            // A failure while dismissing is ignored so that callers such as onDestroy carry on
            // with teardown.
            try {
                this.dialog.dismiss();
            } catch (Exception unused) {
            }
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    public void onViewAttached() {
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results go to every non-null fragment held by this activity's support fragment manager
        // before the superclass handles them.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        initDialog();
        AdHolder.TemperatureUnitRegistry.register(this);
        AdHolder.DistanceUnitRegistry.register(this);
    }

    @Override
    protected void onDestroy() {
        // Dialogs are dismissed before their references are cleared, and both registries are left
        // before super.onDestroy, mirroring the order in onCreate.
        dismissProgressDialog();
        dismissDialog();
        this.dialog = null;
        this.progressDialog = null;
        AdHolder.TemperatureUnitRegistry.unregister(this);
        AdHolder.DistanceUnitRegistry.unregister(this);
        super.onDestroy();
    }
}
