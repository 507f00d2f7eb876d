package unnamed;

/**
 * An error that a message channel replies as [code, errorMessage, null].
 */
public final class ChannelError extends RuntimeException {
    public final String code;
    public final String errorMessage;

    /**
     * The launcher's only error: no activity is attached to start the launch from.
     */
    public ChannelError() {
        super("Launching a URL requires a foreground activity.");
        this.code = "NO_ACTIVITY";
        this.errorMessage = "Launching a URL requires a foreground activity.";
    }
}
