// Stand-in for the Flutter embedding's accessibility bridge (io.flutter.view.AccessibilityBridge):
// b = the engine, c = the system accessibility manager, r = the change listener of the render
// view, t = released, j = turns accessible navigation on or off.
package io.flutter.view;

import android.view.accessibility.AccessibilityManager;

import unnamed.Callback;
import unnamed.EngineState;

public class AccessibilityBridge {
    public final EngineState b;
    public final AccessibilityManager c;
    public Callback r;
    public boolean t;
    public boolean accessibleNavigation;

    public AccessibilityBridge(EngineState b, AccessibilityManager c) {
        this.b = b;
        this.c = c;
    }

    public void j(boolean on) {
        this.accessibleNavigation = on;
    }
}
