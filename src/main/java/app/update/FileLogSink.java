/*
 * Sends each non-empty record to logcat and appends it to the log file; null or empty records are
 * skipped entirely.
 */
package app.update;

import android.text.TextUtils;
import android.util.Log;

public final class FileLogSink implements FileLog.LogSink {
	@Override
	public void write(String tag, String detail) {
		if (TextUtils.isEmpty(detail)) {
			return;
		}
		Log.v(tag, detail);
		FileLog.append(tag, detail);
	}
}
