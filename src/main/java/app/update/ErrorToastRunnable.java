package app.update;

import android.widget.Toast;

/**
 * Shows the error the config store recorded last.
 */
public class ErrorToastRunnable implements Runnable {
    public final ConfigStore store;

    public ErrorToastRunnable(ConfigStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        Toast.makeText(this.store.context, this.store.errorInfo.describe(), Toast.LENGTH_LONG).show();
    }
}
