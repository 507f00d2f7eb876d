package unnamed;

/**
 * Outcome of starting or stopping the core. error is null on success.
 */
public final class StopResult {
    public final boolean success;
    public final String error;

    public StopResult(boolean success, String error) {
        this.success = success;
        this.error = error;
    }
}
