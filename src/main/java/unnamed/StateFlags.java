package unnamed;

/**
 * Plain mutable flags with no synchronization; each starts false.
 */
public final class StateFlags {
    public boolean first;
    public boolean second;
    public boolean third;
    public boolean fourth;
}
