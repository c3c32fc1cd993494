/*
 * Holds an activity plus slots for a view, its layout params and last visible height; the
 * constructor sets only the activity.
 */
package app.update;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

public class ActivityLayout {
    public Activity activity;
    public static ActivityLayout instance = null;
    public int lastVisibleHeight;
    public FrameLayout.LayoutParams layoutParams;
    public View view;

    public ActivityLayout(Activity arg) {
        activity = arg;
    }
}
