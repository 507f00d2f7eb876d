/*
 * Reads and writes posture and display features on window-extension sidecar objects. Each accessor
 * tries the public field first. If that field is absent at run time (NoSuchFieldError), it falls
 * back to a same-named getter or setter found through reflection. Reflection failures give neutral
 * results: 0 for posture, the shared empty list for display features, and nothing for setPosture.
 * getPosture also maps out-of-range raw values to 0.
 */
package unnamed;

import androidx.window.sidecar.SidecarDeviceState;
import androidx.window.sidecar.SidecarWindowLayoutInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class SidecarCompat {
    public static int getRawPosture(SidecarDeviceState sidecarDeviceState) {
        // A null state object throws NullPointerException here, before any lookup.
        sidecarDeviceState.getClass();
        try {
            // Direct field access throws NoSuchFieldError at run time when the field is absent.
            return sidecarDeviceState.posture;
        } catch (NoSuchFieldError unused) {
            try {
                Method method = SidecarDeviceState.class.getMethod("getPosture", new Class[0]);
                Object invoke = method.invoke(sidecarDeviceState, new Object[0]);
                invoke.getClass();
                // The getter's result must be non-null, and the cast throws if it is not an
                // Integer.
                return ((Integer) invoke).intValue();
            } catch (NoSuchMethodException unused2) {
                // A missing, inaccessible or throwing getter is reported as posture 0.
                return 0;
            } catch (IllegalAccessException unused3) {
                return 0;
            } catch (InvocationTargetException unused4) {
                return 0;
            }
        }
    }

    public static int getPosture(SidecarDeviceState sidecarDeviceState) {
        sidecarDeviceState.getClass();
        int posture = getRawPosture(sidecarDeviceState);
        // Only 0 to 4 pass through. Example: a raw value of 7 or -1 becomes 0, while 3 stays 3.
        if (posture < 0 || posture > 4) {
            return 0;
        }
        return posture;
    }

    public static List getDisplayFeatures(SidecarWindowLayoutInfo sidecarWindowLayoutInfo) {
        List emptyList = EmptyWindowLayout.INSTANCE;
        sidecarWindowLayoutInfo.getClass();
        List displayFeatures;
        try {
            // A field that exists but holds null is replaced by the empty list below.
            displayFeatures = sidecarWindowLayoutInfo.displayFeatures;
        } catch (NoSuchFieldError unused) {
            try {
                Method method = SidecarWindowLayoutInfo.class.getMethod("getDisplayFeatures", new Class[0]);
                Object invoke = method.invoke(sidecarWindowLayoutInfo, new Object[0]);
                invoke.getClass();
                // The reflective result is returned as it is; it must be non-null.
                return (List) invoke;
            } catch (NoSuchMethodException unused2) {
                // Every reflection failure falls back to the same shared empty list instance.
                return emptyList;
            } catch (IllegalAccessException unused3) {
                return emptyList;
            } catch (InvocationTargetException unused4) {
                return emptyList;
            }
        }
        if (displayFeatures != null) {
            return displayFeatures;
        }
        return emptyList;
    }

    public static void setPosture(SidecarDeviceState sidecarDeviceState, int posture) {
        try {
            sidecarDeviceState.posture = posture;
        } catch (NoSuchFieldError unused) {
            try {
                // The setter is looked up with a primitive int parameter. A missing, inaccessible
                // or throwing setter leaves the state unchanged without any error.
                SidecarDeviceState.class.getMethod("setPosture", Integer.TYPE).invoke(sidecarDeviceState, Integer.valueOf(posture));
            } catch (NoSuchMethodException unused2) {
            } catch (IllegalAccessException unused3) {
            } catch (InvocationTargetException unused4) {
            }
        }
    }
}
