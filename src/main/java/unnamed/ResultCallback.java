package unnamed;

/**
 * The reply to one call of the UI. It is given once per call.
 */
public interface ResultCallback {
    void onResult(Object result);
}
