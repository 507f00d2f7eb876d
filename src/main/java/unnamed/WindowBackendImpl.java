package unnamed;

import android.view.Window;

/**
 * Concrete WindowBackend bound to one Window; adds no behaviour.
 */
public final class WindowBackendImpl extends WindowBackend {

    public WindowBackendImpl(Window window) {
        super(window);
    }
}
