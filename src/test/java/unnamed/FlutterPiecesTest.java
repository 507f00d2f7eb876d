/*
 * Robolectric tests for the engine-facing pieces: the accessibility switch, one-time platform
 * replies, the image header listener, the first-frame listener and trace section names. Fake
 * FlutterJNI objects record what reaches the engine, such as semantics state, replies, image sizes
 * and display listeners, and the tests read those records back.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Trace;
import android.view.accessibility.AccessibilityManager;

import io.flutter.embedding.engine.FlutterJNI;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.view.AccessibilityBridge;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FlutterPiecesTest {
    /**
     * On sets engine semantics and makes the view draw; off clears them and accessible navigation,
     * and the view skips drawing unless touch exploration is on.
     */
    @Test
    public void accessibilitySwitchReachesEngine() {
        Context context = RuntimeEnvironment.getApplication();
        AccessibilityManager manager = context.getSystemService(AccessibilityManager.class);
        EngineState engine = new EngineState(context, null);
        engine.flutterJni = new FlutterJNI(false);
        engine.renderer = new FlutterRenderer(engine.flutterJni);
        AccessibilityBridge bridge = new AccessibilityBridge(engine, manager);
        FlutterRenderView view = new FlutterRenderView(context, engine);
        bridge.onAccessibilityChangeListener = new Callback(view);
        bridge.setAccessibleNavigation(true);
        AccessibilityStateListener listener = new AccessibilityStateListener(bridge);

        listener.onAccessibilityStateChanged(true);
        assertTrue(engine.flutterJni.semanticsEnabled);
        assertFalse(view.willNotDraw());
        listener.onAccessibilityStateChanged(false);
        assertFalse(engine.flutterJni.semanticsEnabled);
        assertFalse(bridge.accessibleNavigation);
        assertTrue(view.willNotDraw());
        shadowOf(manager).setTouchExplorationEnabled(true);
        listener.onAccessibilityStateChanged(false);
        assertFalse(view.willNotDraw());

        // With software rendering the view always draws; a released bridge ignores the switch.
        engine.renderer = new FlutterRenderer(new FlutterJNI(true));
        shadowOf(manager).setTouchExplorationEnabled(false);
        listener.onAccessibilityStateChanged(false);
        assertFalse(view.willNotDraw());
        bridge.isReleased = true;
        listener.onAccessibilityStateChanged(true);
        assertFalse(engine.flutterJni.semanticsEnabled);
    }

    @Test
    public void platformReplyIsSentOnce() {
        FlutterJNI jni = new FlutterJNI(false);
        PlatformMessageReply reply = new PlatformMessageReply(jni, 4);
        // Three bytes are put into an 8-byte direct buffer, and only those three are stored under
        // reply id 4.
        ByteBuffer data = ByteBuffer.allocateDirect(8).put(new byte[] {1, 2, 3});
        reply.reply(data);
        assertArrayEquals(new byte[] {1, 2, 3}, jni.replies.get(4));
        // A second reply throws and keeps the first bytes; a null reply stores an empty array.
        assertThrows(IllegalStateException.class, () -> reply.reply(null));
        assertArrayEquals(new byte[] {1, 2, 3}, jni.replies.get(4));

        new PlatformMessageReply(jni, 5).reply(null);
        assertEquals(0, jni.replies.get(5).length);
    }

    @Test
    public void imageHeaderForcesSrgbAndReportsSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 3 by 2 PNG is decoded once with handle 77 and once with no entry; each time the header
        // listener sets sRGB and software allocation.
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        FlutterJNI.imageSizes.clear();
        for (TextureEntry entry : new TextureEntry[] {new TextureEntry(77), null}) {
            HeaderDecodedListener listener = new HeaderDecodedListener(new SemanticsHolder(0, entry));
            ImageDecoder.decodeBitmap(ImageDecoder.createSource(png.toByteArray()), (decoder, info, source) -> {
                listener.onHeaderDecoded(decoder, info, source);
                assertSame(ColorSpace.get(ColorSpace.Named.SRGB),
                        ReflectionHelpers.getField(decoder, "mDesiredColorSpace"));
                assertEquals(ImageDecoder.ALLOCATOR_SOFTWARE, decoder.getAllocator());
            });
        }
        // Only the handle 77 run records a size, width then height.
        assertArrayEquals(new int[] {3, 2}, FlutterJNI.imageSizes.get(77L));
        assertEquals(1, FlutterJNI.imageSizes.size());
    }

    @Test
    public void firstFrameListenerRemovesItself() {
        FlutterJNI jni = new FlutterJNI(false);
        AtomicInteger frames = new AtomicInteger();
        // Registered on the display listeners, it runs its callback on the first frame and removes
        // itself; with no renderer the callback still runs.
        OnFirstFrameListener listener = new OnFirstFrameListener(new Constraints(new FlutterRenderer(jni)), frames::incrementAndGet);
        jni.displayListeners.add(listener);
        listener.onUiDisplayed();
        assertEquals(1, frames.get());
        assertTrue(jni.displayListeners.isEmpty());

        OnFirstFrameListener detached = new OnFirstFrameListener(new Constraints(null), frames::incrementAndGet);
        detached.onUiDisplayed();
        assertEquals(2, frames.get());
    }

    @Test
    public void traceNamesAreCutAt124() {
        String name = "n".repeat(200);
        // Names of 124 characters or more keep 124 and gain three dots, giving 127 characters; 123
        // characters stay whole.
        assertEquals("n".repeat(124) + "...", TraceUtil.truncate(name));
        assertEquals("n".repeat(124) + "...", TraceUtil.truncate("n".repeat(124)));
        assertEquals("n".repeat(123), TraceUtil.truncate("n".repeat(123)));
        // The section is opened under the shortened name, then ended.
        TraceUtil.beginTraceSection(name);
        assertEquals("n".repeat(124) + "...", ShadowTrace.getCurrentSections().peekLast());
        Trace.endSection();
    }
}
