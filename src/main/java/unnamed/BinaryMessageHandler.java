/*
 * Contract for handling one binary message buffer with a reply object.
 */
package unnamed;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface BinaryMessageHandler {
    void handleMessage(ByteBuffer message, PlatformMessageReply reply) throws IOException;
}
