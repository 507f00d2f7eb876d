package unnamed;

/**
 * Holds the callback that a mode 0 VpnStateRunnable answers.
 */
public final class TaskHolder {
    public final Object callback;

    public TaskHolder(Object callback) {
        this.callback = callback;
    }
}
