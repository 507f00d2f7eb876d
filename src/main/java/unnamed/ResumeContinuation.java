/*
 * Continuation frame used by SuspendFunction.resume. Each time the frame is resumed, it stores the
 * delivered result and calls resume again with itself, so the suspended call continues from the
 * state kept in this frame.
 */
package unnamed;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public Frame frame;
    public Object result;
    public int label;
    public final SuspendFunction function;

    public ResumeContinuation(SuspendFunction function, ContinuationImpl continuation) {
        super(continuation);
        this.function = function;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label and leaves the low bits, which hold the resume state,
        // unchanged.
        this.label |= Integer.MIN_VALUE;
        return this.function.resume(null, this);
    }
}
