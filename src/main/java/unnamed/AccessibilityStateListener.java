/*
 * Follows the system accessibility switch by turning engine semantics on or off through the
 * engine's FlutterJNI. If the bridge has a change callback, it then updates whether that
 * callback's target render view skips drawing. Turning accessibility off also clears accessible
 * navigation on the bridge before semantics are disabled. With software rendering the view keeps
 * drawing; otherwise it skips drawing only when both accessibility and touch exploration are off.
 */
package unnamed;

import android.view.accessibility.AccessibilityManager;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.view.AccessibilityBridge;

/**
 * Keeps the engine's semantics in step with the system accessibility switch and updates whether
 * the render view draws. Does nothing while owner.isReleased is set.
 */
public final class AccessibilityStateListener implements AccessibilityManager.AccessibilityStateChangeListener {
    public final AccessibilityBridge owner;

    public AccessibilityStateListener(AccessibilityBridge owner) {
        this.owner = owner;
    }

    @Override
    public final void onAccessibilityStateChanged(boolean accessibilityIsOn) {
        FlutterJNI flutterJNI;
        AccessibilityBridge owner = this.owner;
        EngineState state = owner.engine;
        if (!owner.isReleased) {
            if (accessibilityIsOn) {
                flutterJNI = state.flutterJni;
                flutterJNI.setSemanticsEnabled(true);
            } else {
                owner.setAccessibleNavigation(false);
                flutterJNI = state.flutterJni;
                flutterJNI.setSemanticsEnabled(false);
            }
            Callback callback = owner.onAccessibilityChangeListener;
            if (callback != null) {
                boolean touchExplorationEnabled = owner.accessibilityManager.isTouchExplorationEnabled();
                FlutterRenderView flutterRenderView = (FlutterRenderView) callback.target;
                // Software rendering keeps the view drawing whatever the accessibility state, and
                // the early return skips the rule below.
                if (flutterRenderView.engine.renderer.flutterJNI.getIsSoftwareRenderingEnabled()) {
                    flutterRenderView.setWillNotDraw(false);
                    return;
                }
                // Example: accessibility off and touch exploration off gives setWillNotDraw(true);
                // if either one is on, the view draws.
                flutterRenderView.setWillNotDraw(!accessibilityIsOn && !touchExplorationEnabled);
            }
        }
    }
}
