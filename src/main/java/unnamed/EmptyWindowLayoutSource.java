/*
 * Window layout source that reports one empty layout to the consumer at once and keeps no
 * listeners, so removal does nothing.
 */
package unnamed;

import android.content.Context;

public final class EmptyWindowLayoutSource implements WindowLayoutSource {

    @Override
    public final void addLayoutListener(Context context, Config config, ListenerCallback consumer) {
        consumer.accept(new WindowLayoutInfo(EmptyWindowLayout.INSTANCE));
    }

    @Override
    public final void removeLayoutListener(ListenerCallback consumer) {
    }
}
