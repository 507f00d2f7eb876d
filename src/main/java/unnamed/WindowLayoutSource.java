/*
 * Contract for adding and removing window layout listeners given as ListenerCallback objects.
 */
package unnamed;

import android.content.Context;

public interface WindowLayoutSource {
    void addLayoutListener(Context context, Config config, ListenerCallback consumer);

    void removeLayoutListener(ListenerCallback consumer);
}
