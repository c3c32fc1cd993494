/*
 * Appends log lines to a file under logDir through static state that ConfigStore's constructor
 * sets up. sink starts as a no-op and is replaced once a log file exists. The file sinks call
 * append, which creates a file on demand, writes one line and periodically rotates to a new file.
 * createLogFile only produces a file after ready is true.
 */
package app.update;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLog {
	public static File logFile = null;
	public static String logDir = null;
	public static int writeCount = 0;
	public static boolean initialized = false;
	public static boolean ready = false;
	public static boolean debug = false;
	public static LogSink sink = new LogSink() {
		@Override
		public void write(String tag, String output) {

		}
	};

	public interface LogSink {
		void write(String tag, String detail);
	}

	public static boolean append(String tag, String record) {
		// A null logFile is created on demand; if that fails, the record is dropped.
		if (FileLog.logFile != null || (FileLog.logFile = FileLog.createLogFile()) != null) {
			try {
				FileOutputStream out = new FileOutputStream(FileLog.logFile, true);
				try {
					out.write(record.getBytes());
					out.write("\n".getBytes());
				} finally {
					out.close();
				}
				// Check the file size every few writes and start a new file once it grows too large
				if (FileLog.writeCount < 10) {
					FileLog.writeCount++;
				} else {
					FileLog.writeCount = 0;
					// The counter runs from 0 to 10, so the size is checked on every eleventh
					// append, and a file over 65536 bytes is replaced by a new one while the old
					// file stays on disk.
					if (FileLog.logFile.length() > 65536L) {
						FileLog.logFile = FileLog.createLogFile();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static File createLogFile() {
		File logFile = null;
		// Returns null until ready is set, and also when the file cannot be created.
		if (FileLog.ready) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
			Date date = new Date();
			// For example, test_<yyyyMMdd_HHmmss>_7.log when the millisecond clock ends in 7; an
			// existing file with that name is reused, not truncated.
			String name = "test_" + fmt.format(date) + "_" + System.currentTimeMillis() % 10L + ".log";
			String fullname = FileLog.logDir + "/" + name;
			Log.v("IRIS_DEBUG", "fullname=" + fullname);
			File file = new File(fullname);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			logFile = file;
		}
		return logFile;
	}
}
