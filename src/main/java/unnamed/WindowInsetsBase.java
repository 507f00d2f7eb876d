/*
 * The insets of one window, holding the holder they belong to and the platform's insets object;
 * subclasses decide how stable and system window insets are read, set, consumed and reported as
 * consumed.
 */
package unnamed;

/**
 * The insets of one window, read from the platform's insets.
 */
public abstract class WindowInsetsBase {
    public final WindowInsetsHolder host;
    public final Object platformInsets;

    public WindowInsetsBase(WindowInsetsHolder host, Object platformInsets) {
        this.host = host;
        this.platformInsets = platformInsets;
    }

    public abstract WindowInsetsHolder consumeStableInsets();

    public abstract WindowInsetsHolder consumeSystemWindowInsets();

    public abstract InsetsValue getStableInsets();

    public abstract boolean isConsumed();

    public abstract void setStableInsets(InsetsValue insetsValue);
}
