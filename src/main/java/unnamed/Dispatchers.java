/*
 * Holds one shared MainDispatcher, created when the class is first initialised; the class itself
 * is never instantiated.
 */
package unnamed;

public final class Dispatchers {
    private Dispatchers() {
    }

    public static final MainDispatcher MAIN = new MainDispatcher();
}
