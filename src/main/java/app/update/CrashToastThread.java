/*
 * Shows the crash-exit toast on a new thread. Looper.prepare gives the thread the looper Toast
 * needs, and Looper.loop keeps the thread running so the toast can display until the process
 * exits.
 */
package app.update;

import android.os.Looper;
import android.widget.Toast;

import com.soltavex.vcc.R;

public class CrashToastThread extends Thread {
	public final CrashHandler handler;

	public CrashToastThread(CrashHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(handler.context.getApplicationContext(), handler.context.getString(R.string.crash_exit_tip), Toast.LENGTH_SHORT)
				.show();
		Looper.loop();
	}
}
