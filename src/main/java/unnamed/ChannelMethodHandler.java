package unnamed;

/**
 * A message channel's handler: each call carries one message and is answered through reply.
 */
public interface ChannelMethodHandler {
    void onMessage(Object message, CoreController reply);
}
