package unnamed;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public abstract class AbstractCoroutine extends Job implements Continuation {
    public final CoroutineContextHolder context;

    public AbstractCoroutine(CoroutineContextHolder parentContext, boolean z) {
        super(z);
        // The parent job is found in the given context and linked before the context is extended.
        // The stored context then carries this coroutine under the job key.
        initParentJob((Job) parentContext.get(VpnStateParser.KEY));
        this.context = parentContext.plus(this);
    }

    @Override
    public final void onCompletionResult(Object obj) {
        // Exceptional completion goes to onCancellation, along with whether the failure was
        // already handled; any other state counts as success.
        if (obj instanceof CompletedExceptionally) {
            CompletedExceptionally completed = (CompletedExceptionally) obj;
            onCancellation(completed.cause, CompletedExceptionally.handledUpdater.get(completed) != 0);
            return;
        }
        onSuccess(obj);
    }

    public void onCancellation(Throwable th, boolean z) {
    }

    public void onSuccess(Object obj) {
    }

    // ordinal 0: cancellable dispatch, 1: lazy (nothing to do), 2: plain dispatch, 3: run undispatched
    public final void start(StartMode mode, AbstractCoroutine receiver, BinaryFunction block) {
        int ordinal = mode.ordinal();
        if (ordinal != 0) {
            if (ordinal != 1) {
                if (ordinal != 2) {
                    if (ordinal != 3) {
                        throw new StateError();
                    }
                    Object result;
                    try {
                        CoroutineContextHolder context = this.context;
                        // The thread context is installed only for the direct call and restored in
                        // finally, even when the block throws.
                        Object previous = Checks.updateThreadContext(context, null);
                        try {
                            ConnectionState.checkArity(2, block);
                            result = block.apply(receiver, this);
                        } finally {
                            Checks.restoreThreadContext(context, previous);
                        }
                    } catch (Throwable th) {
                        resumeWith(Result.constructor_impl(new Result.Failure(th)));
                        return;
                    }
                    // Only an immediate result completes the coroutine here; a suspended block
                    // resumes it later by itself.
                    if (result != SuspendIntrinsics.getCOROUTINE_SUSPENDED()) {
                        resumeWith(Result.constructor_impl(result));
                        return;
                    }
                } else {
                    CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutineUnintercepted(block, receiver, this))
                            .resumeWith(Result.constructor_impl(Unit.INSTANCE));
                }
            }
            return;
        }
        try {
            Continuation continuation = CoroutineIntrinsics.intercepted(CoroutineIntrinsics.createCoroutineUnintercepted(block, receiver, this));
            ConnectionState.resumeCancellable(Result.constructor_impl(Unit.INSTANCE), continuation);
            return;
        } catch (Throwable th) {
            resumeWith(Result.constructor_impl(new Result.Failure(th)));
            throw th;
        }
    }

    @Override
    public final CoroutineContextHolder getContext() {
        return this.context;
    }

    @Override
    public final String nameString() {
        return getClass().getSimpleName().concat(" was cancelled");
    }

    @Override
    public final void resumeWith(Object obj) {
        Throwable th = Result.exceptionOrNull_impl(obj);
        Object state = makeCompletingOnce(th != null ? new CompletedExceptionally(th, false) : obj);
        // A repeated completion attempt is ignored.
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
