// Stand-in for the Flutter engine's native bridge (io.flutter.embedding.engine.FlutterJNI): it
// keeps what the app hands to the engine (semantics switch, replies, image sizes, UI listeners).
package io.flutter.embedding.engine;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.UiDisplayListener;

public class FlutterJNI {
    /** Width and height of each image whose header was decoded, by its native handle. */
    public static final Map<Long, int[]> imageSizes = new ConcurrentHashMap<>();

    private final boolean softwareRendering;
    public volatile boolean semanticsEnabled;
    /** The reply bytes sent for each platform message, by reply id. */
    public final Map<Integer, byte[]> replies = new ConcurrentHashMap<>();
    public final List<UiDisplayListener> displayListeners = new CopyOnWriteArrayList<>();

    public FlutterJNI(boolean softwareRendering) {
        this.softwareRendering = softwareRendering;
    }

    public boolean getIsSoftwareRenderingEnabled() {
        return softwareRendering;
    }

    public void setSemanticsEnabled(boolean enabled) {
        this.semanticsEnabled = enabled;
    }

    public void invokePlatformMessageEmptyResponseCallback(int replyId) {
        replies.put(replyId, new byte[0]);
    }

    /** Sends the first position bytes of message. */
    public void invokePlatformMessageResponseCallback(int replyId, ByteBuffer message, int position) {
        byte[] bytes = new byte[position];
        message.duplicate().rewind().get(bytes);
        replies.put(replyId, bytes);
    }

    /** Tells the native image generator behind handle the size of its image. */
    public static void nativeImageHeaderCallback(long handle, int width, int height) {
        imageSizes.put(handle, new int[] {width, height});
    }

    public void removeIsDisplayingFlutterUiListener(UiDisplayListener listener) {
        displayListeners.remove(listener);
    }
}
