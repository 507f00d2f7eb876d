package unnamed;

/**
 * Failed preconditions. Every method throws; callers that need a value after the call end their
 * branch themselves.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * A failed requirement on an argument.
     */
    public static void failRequirement(String message) {
        throw new IllegalArgumentException(message);
    }

    /**
     * A failed check of the state.
     */
    public static void failCheck(String message) {
        throw new IllegalStateException(message);
    }

    public static void fail() {
        throw new IllegalStateException("Check failed.");
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void indexOutOfBounds(String prefix, int index, String middle, int size) {
        throw new IndexOutOfBoundsException(prefix + index + middle + size);
    }
}
