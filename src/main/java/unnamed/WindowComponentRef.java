package unnamed;

/**
 * The tracker a WindowBackend registers activities with.
 */
public interface WindowComponentRef {
}
