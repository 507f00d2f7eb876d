package unnamed;

import android.os.Trace;

abstract public class TraceUtil implements AutoCloseable {
    /**
     * Names of 124 or more characters are cut to 124 and given "...", so 200 characters become
     * 127.
     */
    public static String truncate(String name) {
        int i = name.length();
        int i2 = 0;
        String str = name;

        int count = 124;

        if (i >= count) {
            str = str.substring(0, i2 + count);

            str = str.concat("...");
        }

        return str;
    }

    public static void beginTraceSection(String label) {
        String tn = truncate(label);
        Trace.beginSection(TraceName.sanitize(tn));
    }
}
