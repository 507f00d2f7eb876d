package unnamed;

/**
 * How AbstractCoroutine.start runs the block; the ordinal order is the one start switches on.
 */
public enum StartMode {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED
}
