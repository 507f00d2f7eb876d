/*
 * Wraps a platform WindowInsets. Instances are built only through of, and each creates a
 * WindowInsetsImpl that points back at its holder.
 */
package unnamed;

import android.view.WindowInsets;

/**
 * Wraps the platform's insets of a window.
 */
public final class WindowInsetsHolder {
    public final WindowInsetsImpl impl;

    private WindowInsetsHolder(WindowInsets windowInsets) {
        this.impl = new WindowInsetsImpl(this, windowInsets);
    }

    public static WindowInsetsHolder of(WindowInsets windowInsets) {
        return new WindowInsetsHolder(windowInsets);
    }
}
