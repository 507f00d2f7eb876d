// Stand-in for the device-provided sidecar's layout of a window (androidx.window.sidecar).
package androidx.window.sidecar;

import java.util.List;

public final class SidecarWindowLayoutInfo {
    public List displayFeatures;
}
