/*
 * Sends one reply to the engine for the platform message identified by replyId, through
 * FlutterJNI.
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlatformMessageReply implements BinaryReply {
    public final FlutterJNI flutterJni;
    public final int replyId;
    public final AtomicBoolean replySubmitted = new AtomicBoolean(false);

    public PlatformMessageReply(FlutterJNI flutterJNI, int id) {
        this.flutterJni = flutterJNI;
        this.replyId = id;
    }

    @Override
    public final void reply(ByteBuffer data) {
        // getAndSet lets only the first caller reply, even across threads; any later call reaches
        // failCheck instead of replying twice.
        if (!this.replySubmitted.getAndSet(true)) {
            // A null buffer is sent as an empty response rather than as a buffer.
            if (data == null) {
                this.flutterJni.invokePlatformMessageEmptyResponseCallback(this.replyId);
                return;
            }
            // The buffer's current position is passed as the position argument, so it should mark
            // the end of the written bytes.
            this.flutterJni.invokePlatformMessageResponseCallback(this.replyId, data, data.position());
            return;
        }
        Preconditions.failCheck("Reply already submitted");
    }
}
