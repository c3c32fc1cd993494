/*
 * Schedules the activity's finish on a single daemon thread and pushes that deadline back on each
 * onActivity call, the first of which the constructor makes.
 */
package qrcode.decoding;

import android.app.Activity;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Closes the scanner after five minutes without a scan, so that it does not drain the battery.
 */
public final class InactivityTimer {
    /**
     * The delay counts from the latest onActivity call, not from when the timer was created.
     */
    private static final int INACTIVITY_DELAY_SECONDS = 5 * 60;

    public final Activity activity;
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable);
            // A daemon thread does not keep the JVM alive when it is the only thread left.
            thread.setDaemon(true);
            return thread;
        }
    });
    public ScheduledFuture<?> inactivityFuture = null;

    public InactivityTimer(Activity activity) {
        this.activity = activity;
        onActivity();
    }

    public void onActivity() {
        if (inactivityFuture != null) {
            // Cancelling the pending finish before scheduling another keeps at most one queued;
            // true also interrupts it if it is already running.
            inactivityFuture.cancel(true);
        }
        inactivityFuture = executor.schedule(new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        }, INACTIVITY_DELAY_SECONDS, TimeUnit.SECONDS);
    }
}
