package unnamed;

import java.nio.ByteBuffer;

/**
 * Answers one platform message; null is the empty answer.
 */
public interface BinaryReply {
    void reply(ByteBuffer data);
}
