package unnamed;

import kotlin.coroutines.Continuation;

/**
 * A suspend function of one argument: it returns its result, or COROUTINE_SUSPENDED and resumes
 * the continuation with the result later.
 */
public interface SuspendFunction {
    Object resume(Object argument, Continuation continuation);
}
