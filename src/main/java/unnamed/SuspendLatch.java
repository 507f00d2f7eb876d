/*
 * One-shot suspension point that parks a caller's continuation in an AtomicReference while the
 * reference holds the PENDING sentinel. If the reference holds anything else, the caller is
 * resumed at once. Another party holding the reference is expected to swap the parked continuation
 * out and resume it.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public final class SuspendLatch {
    /**
     * Starts as null, not PENDING, so await resumes at once until the reference is set to PENDING.
     */
    public final AtomicReference latch = new AtomicReference(null);

    public final Object await(Continuation frame) {
        boolean parked;
        CancellableContinuation continuation = new CancellableContinuation(IntrinsicsKt.intercepted(frame), 1);
        continuation.initCancellability();
        Sentinel sentinel = BooleanUtils.PENDING;
        while (true) {
            AtomicReference atomicReference = this.latch;
            // Loops only while the compare-and-set fails and the reference still reads PENDING.
            // Seeing any other value ends the loop without parking.
            if (!atomicReference.compareAndSet(sentinel, continuation)) {
                if (atomicReference.get() != sentinel) {
                    parked = false;
                    break;
                }
            } else {
                parked = true;
                break;
            }
        }
        // state already moved past PENDING: resume right away
        if (!parked) {
            // Resuming before getResult lets this call return Unit directly instead of suspending.
            continuation.resumeWith(Unit.INSTANCE);
        }
        Object result = continuation.getResult();
        IntrinsicsKt.getCOROUTINE_SUSPENDED();
        // COROUTINE_SUSPENDED tells the caller to suspend until the parked continuation is
        // resumed. Any other result becomes Unit.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
