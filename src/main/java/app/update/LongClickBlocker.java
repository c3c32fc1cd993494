/*
 * Consumes each long click by returning true, suppressing the view's default long-press behavior.
 */
package app.update;

import android.view.View;

public class LongClickBlocker implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v)
    {
        return true;
    }

    public LongClickBlocker(WebViewHost host)
    {
      }
}
