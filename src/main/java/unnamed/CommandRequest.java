package unnamed;

/**
 * One call of the UI: the method name and its arguments (null, a Map or a List).
 */
public final class CommandRequest {
    public final String method;
    public final Object payload;

    public CommandRequest(String method, Object payload) {
        this.method = method;
        this.payload = payload;
    }
}
