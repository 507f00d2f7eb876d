package unnamed;

import android.app.Activity;

/**
 * One layout listener of an activity, with the last layout it was given (null before the first).
 */
public final class ListenerInfo {
    public final Activity reference;
    public final Config config;
    public final ListenerCallback consumer;
    public WindowLayoutInfo window;

    public ListenerInfo(Activity reference, Config config, ListenerCallback consumer) {
        this.reference = reference;
        this.config = config;
        this.consumer = consumer;
    }
}
