package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * A continuation that may be resumed before or after its caller decides to suspend. Resumed
 * first, getResult returns the value at once; otherwise getResult returns COROUTINE_SUSPENDED and
 * the later resume is passed on to the delegate. It can be resumed only once.
 */
public final class CancellableContinuation implements Continuation {
    public final Continuation delegate;
    public final int resumeMode;
    public boolean suspended;
    public boolean resumed;
    public Object result;

    public CancellableContinuation(Continuation delegate, int resumeMode) {
        this.delegate = delegate;
        this.resumeMode = resumeMode;
    }

    /**
     * The pieces have no job cancellation, so there is no parent to watch.
     */
    public final void initCancellability() {
    }

    @Override
    public final CoroutineContext getContext() {
        return this.delegate.getContext();
    }

    @Override
    public final void resumeWith(Object value) {
        boolean passOn;
        synchronized (this) {
            if (this.resumed) {
                throw new IllegalStateException("Already resumed, but proposed with update " + value);
            }
            this.resumed = true;
            this.result = value;
            passOn = this.suspended;
        }
        // Resumed outside the lock, since the delegate may run the rest of the caller.
        if (passOn) {
            this.delegate.resumeWith(value);
        }
    }

    public final Object getResult() {
        synchronized (this) {
            if (!this.resumed) {
                this.suspended = true;
                return IntrinsicsKt.getCOROUTINE_SUSPENDED();
            }
        }
        ResultKt.throwOnFailure(this.result);
        return this.result;
    }
}
