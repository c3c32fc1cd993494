/*
 * Handles uncaught exceptions by logging them, showing a short toast from a separate thread,
 * writing the stack traces to a crash file on external storage and then ending the process.
 * uncaughtException relies on context and defaultHandler being set on the instance beforehand.
 * writeCrashLog is static and can also record caught exceptions under an except_ prefix.
 */
package app.update;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static CrashHandler instance;
	public Thread.UncaughtExceptionHandler defaultHandler;
	public Context context;

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		boolean handled = false;
		if (throwable != null) {
			Log.e("IRIS_DEBUG", "error : ", throwable);
			new CrashToastThread(this).start();
			writeCrashLog(throwable, true, this.context);
			handled = true;
		}
		// With a throwable, the 1.5 s pause gives the toast time to show before the default
		// handler runs and System.exit(1) ends the process; a null throwable with a default
		// handler is simply passed on.
		if (handled || this.defaultHandler == null) {
			try {
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				Log.e("IRIS_DEBUG", "error : ", e);
			}
			if (this.defaultHandler != null) {
				this.defaultHandler.uncaughtException(thread, throwable);
			}
			System.exit(1);
		} else {
			this.defaultHandler.uncaughtException(thread, throwable);
		}
	}

	/**
	 * exception must be non-null; returns true only when storage is mounted and the file is fully
	 * written.
	 */
	public static boolean writeCrashLog(Throwable exception, boolean isCrash, Context context) {
		DateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss");
		StringBuffer sb = new StringBuffer();
		Throwable e2 = exception;
		StringWriter w = new StringWriter();
		PrintWriter pw = new PrintWriter(w);
		// Prints each throwable of the cause chain in turn into one string.
		do {
			e2.printStackTrace(pw);
			e2 = e2.getCause();
		} while (e2 != null);
		pw.close();
		String result = w.toString();
		sb.append(result);
		String fileHeader = isCrash ? "crash_" : "except_";
		try {
			long timestamp = System.currentTimeMillis();
			String time = fmt.format(new Date());
			// The last digit of the millisecond clock separates files written in the same second;
			// for example, a timestamp ending in 7 gives a name ending in _7.log.
			String fileName = fileHeader + time + "_" + timestamp % 10L + ".log";
			if ("mounted".equals(Environment.getExternalStorageState())) {
				String logFilePath = Environment.getExternalStorageDirectory().toString() + File.separator
						+ context.getPackageName();
				File file = new File(logFilePath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String fullname = logFilePath + "/" + fileName;
				Log.v("IRIS_DEBUG", "fullname=" + fullname);
				File logFile = new File(fullname);
				if (!logFile.exists()) {
					logFile.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(logFile);
				try {
					fos.write(sb.toString().getBytes());
				} finally {
					fos.close();
				}
				return true;
			}
		} catch (Exception e) {
			Log.e("IRIS_DEBUG", "an error occured while writing file...", e);
			e.printStackTrace();
		}
		return false;
	}
}
