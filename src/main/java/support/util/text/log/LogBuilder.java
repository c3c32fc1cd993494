package support.util.text.log;

import android.util.Log;

/**
 * Builders for log lines and page calls.
 */
public final class LogBuilder {
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }

    /**
     * The call of a page function, for example jsCall("f", "()") gives "f()".
     */
    public static String jsCall(String function, String args) {
        return function + args;
    }

    /**
     * Logs the line with the value appended.
     */
    public static void logWithValue(StringBuilder line, String value, String tag) {
        Log.v(tag, line.append(value).toString());
    }
}
