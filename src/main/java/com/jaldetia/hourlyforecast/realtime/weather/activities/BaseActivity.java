/*
 * Shared activity base: it hides the soft keyboard when a touch ends outside a focused EditText,
 * sends the back key through a finish that runs once, and passes activity results to each attached
 * fragment. It also keeps a static reference to the latest created or resumed instance. The
 * network and Volley callbacks are empty defaults for subclasses to override.
 */
package com.jaldetia.hourlyforecast.realtime.weather.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.jaldetia.hourlyforecast.realtime.weather.network.NetworkCallback;
import com.jaldetia.hourlyforecast.realtime.weather.network.RequestType;

import java.util.List;

public class BaseActivity extends AppCompatActivity implements NetworkCallback, Response.ErrorListener {

    /**
     * Set by the first finishOnce call and cleared in onStop, so repeated back presses before the
     * activity stops call finish only once.
     */
    private boolean finishing = false;

    /**
     * The last instance to run onCreate or onResume; each later screen overwrites it.
     */
    private static BaseActivity currentActivity;

    public static BaseActivity getCurrentActivity() {
        return currentActivity;
    }

    // Hides the soft keyboard when a touch ends outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        View v = getCurrentFocus();
        // The event is dispatched first, and focus is read again afterwards for the outside-touch
        // test; with no view focused then, there is nothing to test.
        boolean ret = super.dispatchTouchEvent(event);

        if (v instanceof EditText && getCurrentFocus() != null) {
            View w = getCurrentFocus();
            int scrcoords[] = new int[2];
            w.getLocationOnScreen(scrcoords);
            // Converts raw screen coordinates into w's parent coordinates so they can be compared
            // with its bounds: with w at screen x 100 and left 20, a raw x of 90 gives 90 + 20 -
            // 100 = 10, which is below left 20, so the touch counts as outside.
            float x = event.getRawX() + w.getLeft() - scrcoords[0];
            float y = event.getRawY() + w.getTop() - scrcoords[1];
            if (event.getAction() == MotionEvent.ACTION_UP
                    && (x < w.getLeft() || x >= w.getRight()
                    || y < w.getTop() || y > w.getBottom())) {

                // Any failure while hiding the keyboard is ignored, so the dispatch result is
                // still returned.
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getWindow().getCurrentFocus()
                            .getWindowToken(), 0);
                } catch (Exception e) {
                }
            }
        }
        return ret;
    }

    protected synchronized void finishOnce() {
        if (finishing) {
            return;
        }
        finishing = true;
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Each non-null fragment from the support manager gets the result before the
            // activity's own handling; errors while forwarding are swallowed so super still runs.
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            if (fragmentList != null) {
                for (Fragment fragment : fragmentList) {
                    if (fragment != null) {
                        fragment.onActivityResult(requestCode, resultCode, data);
                    }
                }
            }
        } catch (Exception e) {
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);
        currentActivity = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to finishOnce, which subclasses may override, and returning false leaves the
        // event unconsumed.
        if (KeyEvent.KEYCODE_BACK != keyCode) {
            return super.onKeyDown(keyCode, event);
        }
        finishOnce();
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        currentActivity = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.finishing = false;
    }

    /**
     * Empty defaults; subclasses override only the callbacks they need.
     */
    @Override
    public void onRequestError(RequestType requestType, int code, String error) {
    }

    @Override
    public void onRequestSuccess(RequestType requestType, String result, String extra) {
    }

    /**
     * Lets anonymous listeners in subclasses get the activity as a Context, where this would mean
     * the inner object.
     */
    public Context getContext() {
        return this;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }
}
