/*
 * Appends every record to the log file, with no logcat output and no check for empty records.
 */
package app.update;

public final class FileOnlySink implements FileLog.LogSink {
    @Override
    public void write(String tag, String detail) {
        FileLog.append(tag, detail);
    }
}
