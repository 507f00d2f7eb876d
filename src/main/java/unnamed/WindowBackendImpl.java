package unnamed;

import android.view.Window;

/**
 * Concrete WindowStyler bound to one Window; adds no behaviour.
 */
public final class WindowBackendImpl extends WindowStyler {

    public WindowBackendImpl(Window window) {
        super(window);
    }
}
