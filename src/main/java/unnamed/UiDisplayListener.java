package unnamed;

/**
 * Told when the engine starts and stops showing its UI.
 */
public interface UiDisplayListener {
    void onUiDisplayed();

    void onUiHidden();
}
