// Stand-in for the Flutter embedding's accessibility bridge (io.flutter.view.AccessibilityBridge):
// engine = the engine, accessibilityManager = the system accessibility manager,
// onAccessibilityChangeListener = the change listener of the render view, isReleased = released,
// setAccessibleNavigation = turns accessible navigation on or off.
package io.flutter.view;

import android.view.accessibility.AccessibilityManager;

import unnamed.Callback;
import unnamed.EngineState;

public class AccessibilityBridge {
    public final EngineState engine;
    public final AccessibilityManager accessibilityManager;
    public Callback onAccessibilityChangeListener;
    public boolean isReleased;
    public boolean accessibleNavigation;

    public AccessibilityBridge(EngineState engine, AccessibilityManager accessibilityManager) {
        this.engine = engine;
        this.accessibilityManager = accessibilityManager;
    }

    public void setAccessibleNavigation(boolean on) {
        this.accessibleNavigation = on;
    }
}
