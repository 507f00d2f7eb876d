package unnamed;

/**
 * Receives the layouts of a window.
 */
public interface LayoutInfoReceiver {
    void onWindowLayoutInfo(WindowLayoutInfo info);
}
