// Stand-in for the app maker's private helper com.extras.appearance.StatusBarHelper (no registry
// serves it): lets the screen's content run under a coloured status bar. The callers' layouts put
// a spacer of status-bar height (status_bar_overlay) at their top for this.
package com.extras.appearance;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarHelper {

    /** A see-through status bar over the content. */
    public static void applyStatusBarStyle(Activity activity) {
        applyStatusBarColor(activity, Color.TRANSPARENT);
    }

    public static void applyStatusBarColor(Activity activity, int color) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(color);
    }
}
