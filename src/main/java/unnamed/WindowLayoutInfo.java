package unnamed;

import java.util.List;

/**
 * The layout of one window: the display features (folds, hinges) that cross it.
 */
public final class WindowLayoutInfo {
    public final List displayFeatures;

    public WindowLayoutInfo(List displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
