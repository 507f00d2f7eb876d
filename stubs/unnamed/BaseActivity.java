// Stand-in for the Flutter host (FlutterActivity and its messenger): a plain channel registry.
package unnamed;

import android.app.Activity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

/**
 * Stand-in for the Flutter host activity (the embedding's FlutterActivity and its messenger).
 * It keeps a plain registry of named channels: the UI's calls arrive through deliver, and what
 * the app pushes to the UI leaves through push to the listener that the host sets.
 */
public class BaseActivity extends Activity {
    /** Receives what the app pushes to the UI: channel, method and arguments. */
    public interface UiListener {
        void onPush(String channel, String method, Object arguments);
    }

    public static volatile UiListener uiListener;

    private final Map<String, BiConsumer<CommandRequest, ResultCallback>> methodChannels =
            new ConcurrentHashMap<>();
    private final Map<String, ChannelMethodHandler> messageChannels = new ConcurrentHashMap<>();

    /** A method channel: each call carries a method name and its arguments. */
    public final void registerChannel(String name, BiConsumer<CommandRequest, ResultCallback> handler) {
        methodChannels.put(name, handler);
    }

    /** A message channel: each call carries one message, answered through a reply. */
    public final void registerMessageChannel(String name, ChannelMethodHandler handler) {
        messageChannels.put(name, handler);
    }

    /**
     * Hands one call of the UI to the channel's handler. Returns false when no handler is
     * registered under that name.
     */
    public final boolean deliver(String channel, String method, Object arguments, ResultCallback reply) {
        BiConsumer<CommandRequest, ResultCallback> handler = methodChannels.get(channel);
        if (handler != null) {
            handler.accept(new CommandRequest(method, arguments), reply);
            return true;
        }
        ChannelMethodHandler messageHandler = messageChannels.get(channel);
        if (messageHandler != null) {
            messageHandler.onMessage(arguments, new CoreController(reply));
            return true;
        }
        return false;
    }

    /** Sends an update from the app to the UI. */
    public final void push(String channel, String method, Object arguments) {
        UiListener listener = uiListener;
        if (listener != null) {
            listener.onPush(channel, method, arguments);
        }
    }
}
