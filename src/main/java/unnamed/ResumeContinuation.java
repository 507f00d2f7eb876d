package unnamed;

public final class ResumeContinuation extends ContinuationImpl2 {
    public Frame frame;
    public Object result;
    public int label;
    public final SuspendFunction function;

    public ResumeContinuation(SuspendFunction function, ContinuationImpl2 continuation) {
        super(continuation);
        this.function = function;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // Sets the top bit of label, then re-enters the function with this frame.
        this.label |= Integer.MIN_VALUE;
        return this.function.resume(null, this);
    }
}
