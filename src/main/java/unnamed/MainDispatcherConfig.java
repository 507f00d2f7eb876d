/*
 * Static holder whose DELAY_MODE is fixed at 0. Its initializer reads the
 * kotlinx.coroutines.main.delay system property and treats a SecurityException as an unset
 * property. It touches the main dispatcher only when the property parses as true, and neither
 * branch changes DELAY_MODE.
 */
package unnamed;

public abstract class MainDispatcherConfig {
    public static final int DELAY_MODE;

    static {
        DELAY_MODE = 0;
        String str = null;
        try {
            str = System.getProperty("kotlinx.coroutines.main.delay");
        } catch (SecurityException unused) {
        }
        if (str != null ? !Boolean.parseBoolean(str) : true) {
            MainDispatcherKind kind = MainDispatcherKind.DEFAULT;
        } else {
            MainDispatcherFactory factory = DefaultSettings.defaultLevel;
            MainDispatcher main = Dispatchers.MAIN;
            MainDispatcher delegate = main.delegate;
            if (main == null) {
                MainDispatcherKind kind = MainDispatcherKind.DEFAULT;
            }
        }
    }
}
