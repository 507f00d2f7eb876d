/*
 * Static one-line wrappers around newer Android APIs: package query flags, ImageReader builder
 * setup, sync fence waiting, surface visibility, stylus handwriting and back-callback
 * registration. Each wrapper passes a fixed argument to a single platform call.
 */
package unnamed;

import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class AndroidCompat {
    public static PackageManager.ResolveInfoFlags resolveInfoFlags() {
        // The flags are built from 0L, so no extra resolve flags are requested.
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void noop() {
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void awaitFence(SyncFence syncFence) {
        // Blocks the calling thread with no timeout until the fence signals.
        syncFence.awaitForever();
    }

    public static void setMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(7);
    }

    public static void setVisible(SurfaceControl.Builder builder) {
        // Passing false to setHidden makes the surface visible when it is created.
        builder.setHidden(false);
    }

    public static void disableAutoHandwriting(View view) {
        // Stops handwriting from starting automatically on this view.
        view.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(OnBackInvokedDispatcher onBackInvokedDispatcher, OnBackInvokedCallback onBackInvokedCallback) {
        onBackInvokedDispatcher.registerOnBackInvokedCallback(0, onBackInvokedCallback);
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static void setGpuSampledUsage(ImageReader.Builder builder) {
        builder.setUsage(256L);
    }
}
