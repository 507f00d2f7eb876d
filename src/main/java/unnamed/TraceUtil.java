/*
 * Cuts trace labels to fit Android's 127-character section name limit, then opens a trace section
 * with the label after TraceName.sanitize.
 */
package unnamed;

import android.os.Trace;

abstract public class TraceUtil implements AutoCloseable {
    public static String truncate(String name) {
        int length = name.length();
        String result = name;

        int count = 124;

        // A name of 124 or more characters keeps its first 124 plus "...", so a 200-character name
        // becomes 127.
        if (length >= count) {
            result = result.substring(0, count);

            result = result.concat("...");
        }

        return result;
    }

    public static void beginTraceSection(String label) {
        String truncated = truncate(label);
        Trace.beginSection(TraceName.sanitize(truncated));
    }
}
