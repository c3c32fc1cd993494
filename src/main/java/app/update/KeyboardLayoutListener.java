package app.update;

import android.graphics.Rect;
import android.view.ViewTreeObserver;

public class KeyboardLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final ActivityLayout layout;

    // Shrinks the layout while the soft keyboard covers more than a quarter of the root view.
    @Override
    public void onGlobalLayout() {
        ActivityLayout layout = this.layout;
        if (layout != null) {
            Rect r = new Rect();
            layout.view.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.bottom - r.top;
            // Unchanged layouts do nothing.
            // Example: root 1920 and visible 1200 give a difference of 720, above 480, so the
            // height becomes 1200. Visible 1800 gives 120, so the height stays 1920.
            if (visibleHeight != layout.lastVisibleHeight) {
                int rootHeight = layout.view.getRootView().getHeight();
                int heightDiff = rootHeight - visibleHeight;
                if (heightDiff > rootHeight / 4) {
                    layout.layoutParams.height = rootHeight - heightDiff;
                } else {
                    layout.layoutParams.height = rootHeight;
                }
                layout.view.requestLayout();
                layout.lastVisibleHeight = visibleHeight;
                return;
            }
            return;
        }
        throw null;
    }

    public KeyboardLayoutListener(ActivityLayout layout) {
        this.layout = layout;
    }
}
