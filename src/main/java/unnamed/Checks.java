package unnamed;

import android.os.Bundle;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Small checks shared by the app's classes and the bundled library pieces.
 */
public final class Checks {
    private Checks() {
    }

    /**
     * Null-tolerant equality: two nulls are equal, a null and a non-null are not.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    /**
     * Throws for a late-initialised property that is read before it is set.
     */
    public static void throwUninitialized(String propertyName) {
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }

    /**
     * Closes the resource after a block ended with cause, or normally when cause is null. A
     * failure to close is added to cause instead of replacing it.
     */
    public static void closeFinally(Closeable resource, Throwable cause) throws IOException {
        if (resource == null) {
            return;
        }
        if (cause == null) {
            resource.close();
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    /**
     * Reads a plan in the form ConnectionRequest.toBundle gives, with the same checks as
     * PlanUtils.parsePlan: the nested node Bundle becomes a nested map.
     */
    public static ConnectionRequest parsePlan(Bundle plan, long now) throws PlanException {
        return PlanUtils.parsePlan(toMap(plan), now);
    }

    private static Map<String, Object> toMap(Bundle bundle) {
        Map<String, Object> map = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? toMap((Bundle) value) : value);
        }
        return map;
    }

    /**
     * Installs the thread-local state of the context's elements for a direct call and returns what
     * it replaced. None of these pieces' context elements carries thread-local state, so there is
     * nothing to install.
     */
    public static Object updateThreadContext(kotlin.coroutines.CoroutineContext context, Object countOrElement) {
        return null;
    }

    /**
     * Puts back what updateThreadContext replaced; nothing, as it installs nothing.
     */
    public static void restoreThreadContext(kotlin.coroutines.CoroutineContext context, Object previous) {
    }

    /**
     * Calls the suspend function with the argument under a frame of its own and returns its
     * result. When the function suspends, this returns COROUTINE_SUSPENDED; the function later
     * resumes the frame, which re-enters here with the sign bit of its label set and passes the
     * result (or throws the failure) on to completion.
     */
    public static Object runSuspending(SuspendFunction function, Object argument, kotlin.coroutines.Continuation completion) {
        ContinuationState frame;
        if (completion instanceof ContinuationState && (((ContinuationState) completion).label & Integer.MIN_VALUE) != 0) {
            frame = (ContinuationState) completion;
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new ContinuationState(completion);
        }
        Object result = frame.result;
        switch (frame.label) {
            case 0:
                kotlin.ResultKt.throwOnFailure(result);
                frame.owner = function;
                frame.label = 1;
                return function.resume(argument, frame);
            case 1:
                kotlin.ResultKt.throwOnFailure(result);
                return result;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }
    }
}
