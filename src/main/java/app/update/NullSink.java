/*
 * Discards every record, so logging through it has no effect.
 */
package app.update;

public final class NullSink implements FileLog.LogSink {
    @Override
    public void write(String tag, String detail) {
    }
}
