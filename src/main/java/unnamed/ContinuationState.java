package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Holds the result and the state-machine label across suspensions of the call made through
 * Checks.runSuspending.
 */
public final class ContinuationState extends ContinuationImpl {
    public SuspendFunction owner;
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        // The result is stored before re-entry so that the resumed function can read it.
        this.result = obj;
        // the sign bit tells the suspend function that it is being resumed
        this.label |= Integer.MIN_VALUE;
        return Checks.runSuspending(null, null, this);
    }

    public ContinuationState(Continuation continuation) {
        super(continuation);
    }
}
