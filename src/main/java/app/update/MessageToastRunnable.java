/*
 * Shows the error's description as a long toast through the task's context, run on the UI thread
 * after a failed update check.
 */
package app.update;

import android.widget.Toast;

public class MessageToastRunnable implements Runnable {
    public final ErrorInfo info;
    public final TaskRunner.BackgroundTask task;

    public MessageToastRunnable(TaskRunner.BackgroundTask task, ErrorInfo errorInfo) {
        this.task = task;
        this.info = errorInfo;
    }

    @Override // java.lang.Runnable
    public void run() {
        Toast.makeText(this.task.context, this.info.describe(), Toast.LENGTH_LONG).show();
    }
}
