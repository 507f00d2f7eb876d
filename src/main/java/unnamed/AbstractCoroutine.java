/*
 * Base for coroutines that are both a Job and the Continuation that receives their body's result.
 * The constructor links to a parent job taken from the parent context and builds its own context
 * with itself added. start launches a two-argument block, either through the context's interceptor
 * or directly on the caller's thread. The block's outcome comes back through resumeWith, which
 * completes the job once and calls afterResume. The final state is later routed by
 * onCompletionResult to the onCancellation or onSuccess hooks that subclasses override.
 */
package unnamed;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

public abstract class AbstractCoroutine extends Job implements Continuation {
    public final CoroutineContext context;

    public AbstractCoroutine(CoroutineContext parentContext, boolean active) {
        super(active);
        // The parent is the element stored under VpnStateParser.KEY in the incoming context. It is
        // linked before this.context exists, so the context field is still null while super and
        // initParentJob run.
        initParentJob(parentContext.get(VpnStateParser.KEY));
        this.context = parentContext.plus(this);
    }

    @Override
    public final void onCompletionResult(Object obj) {
        if (obj instanceof CompletedExceptionally) {
            CompletedExceptionally completed = (CompletedExceptionally) obj;
            // A nonzero handled flag, read through the atomic field updater, is passed on as
            // handled = true.
            onCancellation(completed.cause, CompletedExceptionally.handledUpdater.get(completed) != 0);
            return;
        }
        onSuccess(obj);
    }

    public void onCancellation(Throwable cause, boolean handled) {
    }

    public void onSuccess(Object obj) {
    }

    // DEFAULT: cancellable dispatch, LAZY: nothing to do, ATOMIC: plain dispatch, UNDISPATCHED: run
    // undispatched
    public final void start(StartMode mode, AbstractCoroutine receiver, BinaryFunction block) {
        if (mode != StartMode.DEFAULT) {
            if (mode != StartMode.LAZY) {
                if (mode != StartMode.ATOMIC) {
                    if (mode != StartMode.UNDISPATCHED) {
                        throw new StateError();
                    }
                    Object result;
                    try {
                        CoroutineContext context = this.context;
                        // The thread context is installed only around the block's direct call. The
                        // finally block restores it even when the block throws, so the caller's
                        // thread is left as it was.
                        Object previous = Checks.updateThreadContext(context, null);
                        try {
                            ConnectionState.checkArity(2, block);
                            result = block.apply(receiver, this);
                        } finally {
                            Checks.restoreThreadContext(context, previous);
                        }
                    } catch (Throwable th) {
                        // A block that throws before its first suspension completes this coroutine
                        // exceptionally instead of propagating to the caller.
                        resumeWith(ResultKt.createFailure(th));
                        return;
                    }
                    // A suspended block resumes this continuation itself later. Only an immediate
                    // value completes the coroutine here.
                    if (result != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
                        resumeWith(result);
                        return;
                    }
                } else {
                    IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block::apply, receiver, this))
                            .resumeWith(Unit.INSTANCE);
                }
            }
            return;
        }
        try {
            Continuation continuation = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted(block::apply, receiver, this));
            ConnectionState.resumeCancellable(Unit.INSTANCE, continuation);
            return;
        } catch (Throwable th) {
            // A failure to create or dispatch still completes the coroutine exceptionally, and the
            // throwable is then rethrown to the caller.
            resumeWith(ResultKt.createFailure(th));
            throw th;
        }
    }

    @Override
    public final CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public final String nameString() {
        return getClass().getSimpleName().concat(" was cancelled");
    }

    @Override
    public final void resumeWith(Object obj) {
        Throwable th = obj instanceof Result.Failure ? ((Result.Failure) obj).exception : null;
        // A Result.Failure is unwrapped into a CompletedExceptionally built with flag false. Any
        // other value is used as the success state as it is.
        Object state = makeCompletingOnce(th != null ? new CompletedExceptionally(th, false) : obj);
        // COMPLETING_ALREADY means the job was already completing, so a second resume is dropped
        // without calling afterResume.
        if (state == BooleanUtils.COMPLETING_ALREADY) {
            return;
        }
        afterResume(state);
    }

    @Override
    public final void cancelInternal(StateError error) {
        BooleanUtils.handleCoroutineException(this.context, error);
    }
}
