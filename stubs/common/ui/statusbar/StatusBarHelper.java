// Stand-in for the app maker's private helper common.ui.statusbar.StatusBarHelper (no registry
// serves it): a translucent status bar with the screen's content laid out under it (the caller's
// layout has a status-bar-high spacer, status_bar_overlay, at its top).
package common.ui.statusbar;

import android.app.Activity;
import android.view.WindowManager;

public class StatusBarHelper {

    public static void applyTranslucentStatusBar(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
