/*
 * Writes each record to logcat at verbose level only; nothing reaches the log file.
 */
package app.update;

import android.util.Log;

public final class LogcatSink implements FileLog.LogSink {
	@Override
	public void write(String tag, String detail) {
		Log.v(tag, detail);
	}
}
