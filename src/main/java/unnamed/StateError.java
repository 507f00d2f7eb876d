package unnamed;

/**
 * An illegal state of the coroutine machinery: an unknown start mode, or a completion handler
 * that threw.
 */
public final class StateError extends RuntimeException {
    public StateError() {
    }

    public StateError(String message, Throwable cause) {
        super(message, cause);
    }
}
