package unnamed;

/**
 * Base of WindowStyler and AtomicFieldUpdater, and a holder of shared constants.
 */
public abstract class BooleanUtils {
    public static boolean areEqual(boolean first, boolean second) {
        return first == second;
    }

    public static int hashOf(boolean value) {
        return Boolean.hashCode(value);
    }

    /** Returned by Job.makeCompletingOnce when the job has already completed. */
    public static final Sentinel COMPLETING_ALREADY = new Sentinel("COMPLETING_ALREADY");

    /** The state in which SuspendLatch.await parks its caller. */
    public static final Sentinel PENDING = new Sentinel("PENDING");

    /**
     * A coroutine failure that nobody awaits goes to the current thread's uncaught exception
     * handler.
     */
    public static void handleCoroutineException(kotlin.coroutines.CoroutineContext context, Throwable exception) {
        Thread thread = Thread.currentThread();
        thread.getUncaughtExceptionHandler().uncaughtException(thread, exception);
    }

    // The compare-and-set operations are AtomicFieldUpdater's; a base without a lock has none.

    public boolean compareAndSetNext(AtomicState atomicState, Node expected, Node update) {
        throw new UnsupportedOperationException();
    }

    public boolean compareAndSetState(AtomicState atomicState, State expected) {
        throw new UnsupportedOperationException();
    }

    public boolean compareAndSetValue(AtomicState atomicState, Object expected, Object update) {
        throw new UnsupportedOperationException();
    }

    public void lazySetNext(Node node, Node next) {
        throw new UnsupportedOperationException();
    }

    public void lazySetThread(Node node, Thread thread) {
        throw new UnsupportedOperationException();
    }

    /**
     * Bar styling of a window; the base leaves the bars as they are, WindowStyler sets them.
     */
    public void setLightNavigationBar(boolean light) {
    }

    public void setLightStatusBar(boolean light) {
    }
}
