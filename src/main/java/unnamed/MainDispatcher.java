package unnamed;

/**
 * The main-thread dispatcher; delegate is the dispatcher it hands work to, if any.
 */
public final class MainDispatcher {
    public MainDispatcher delegate;
}
