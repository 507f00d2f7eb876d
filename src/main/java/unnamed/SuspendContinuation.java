/*
 * Continuation step that rethrows a failed result through ResultKt.throwOnFailure and otherwise
 * returns the result unchanged.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class SuspendContinuation extends ContinuationImpl {
    @Override
    public final Object invokeSuspend(Object $result) {
        ResultKt.throwOnFailure($result);
        return $result;
    }

    /**
     * Passes the completion and context straight to ContinuationImpl.
     */
    public SuspendContinuation(Continuation continuation, CoroutineContext context) {
        super(continuation, context);
    }
}
