// Stand-in for the device-provided sidecar's device state (androidx.window.sidecar).
package androidx.window.sidecar;

public final class SidecarDeviceState {
    public int posture;
}
