package unnamed;

import kotlin.ResultKt;
import kotlin.coroutines.Continuation;

public final class SuspendContinuation extends ContinuationImpl2 {
    @Override
    public final Object invokeSuspend(Object $result) {
        // A failed result is rethrown, and any other result is returned unchanged.
        ResultKt.throwOnFailure($result);
        return $result;
    }

    public SuspendContinuation(Continuation continuation, ContinuationContext context) {
        super(continuation, context);
    }
}
