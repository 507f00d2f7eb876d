package unnamed;

/**
 * How AbstractCoroutine.start runs the block.
 */
public enum StartMode {
    DEFAULT,
    LAZY,
    ATOMIC,
    UNDISPATCHED
}
