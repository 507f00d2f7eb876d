package unnamed;

/**
 * The fields that AtomicFieldUpdater swaps under this object's lock.
 */
public final class AtomicState {
    public volatile Node waiters;
    public volatile State state;
    public volatile Object value;
}
