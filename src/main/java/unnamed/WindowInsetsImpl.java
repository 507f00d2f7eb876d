/*
 * Wraps a platform WindowInsets behind the WindowInsetsBase API. The consume methods wrap the
 * platform's consumed copies in new holders and leave this object unchanged. Stable insets are
 * built once from the four platform edge values and cached. setStableInsets replaces the cached
 * value, and setting null makes the next read rebuild it from the platform insets.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsImpl extends WindowInsetsBase {
    public InsetsValue insets = null;

    public WindowInsetsImpl(WindowInsetsHolder holder, WindowInsets windowInsets) {
        super(holder, windowInsets);
    }

    @Override // unnamed.WindowInsetsBase
    public WindowInsetsHolder consumeStableInsets() {
        // Returns a new holder; this wrapper and its cached insets are unchanged.
        return WindowInsetsHolder.of(((WindowInsets) this.platformInsets).consumeStableInsets());
    }

    @Override // unnamed.WindowInsetsBase
    public WindowInsetsHolder consumeSystemWindowInsets() {
        return WindowInsetsHolder.of(((WindowInsets) this.platformInsets).consumeSystemWindowInsets());
    }

    @Override // unnamed.WindowInsetsBase
    public final InsetsValue getStableInsets() {
        // The first read builds the value from the left, top, right and bottom stable insets;
        // later reads return the cached value or whatever setStableInsets stored.
        if (this.insets == null) {
            WindowInsets windowInsets = (WindowInsets) this.platformInsets;
            this.insets = InsetsValue.of(windowInsets.getStableInsetLeft(), windowInsets.getStableInsetTop(), windowInsets.getStableInsetRight(), windowInsets.getStableInsetBottom());
        }
        return this.insets;
    }

    @Override // unnamed.WindowInsetsBase
    public boolean isConsumed() {
        return ((WindowInsets) this.platformInsets).isConsumed();
    }

    @Override // unnamed.WindowInsetsBase
    public void setStableInsets(InsetsValue insetsValue) {
        this.insets = insetsValue;
    }
}
