package app.util;

/**
 * String helpers shared by the log and path code.
 */
public final class Util {
    /**
     * Returns a builder that already holds the given parts, in order.
     */
    public static StringBuilder builder(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb;
    }

    public static String join(String... parts) {
        return builder(parts).toString();
    }
}
