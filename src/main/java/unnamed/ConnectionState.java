package unnamed;

public final class ConnectionState {
    /**
     * Fails with ClassCastException when the function declares another number of arguments than
     * the call passes.
     */
    public static void checkArity(int arity, Object function) {
        if (function instanceof FunctionBase && ((FunctionBase) function).arity != arity) {
            throw new ClassCastException(function.getClass().getName() + " is not a function of arity " + arity);
        }
    }

    /**
     * Resumes with the result. The pieces have no job cancellation, so nothing can cancel the
     * continuation before it runs.
     */
    public static void resumeCancellable(Object result, kotlin.coroutines.Continuation continuation) {
        continuation.resumeWith(result);
    }
}
