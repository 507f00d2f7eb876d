package unnamed;

import kotlin.coroutines.AbstractCoroutineContextElement;

/**
 * The element of a coroutine context that carries the coroutine's completion state, stored under
 * VpnStateParser.KEY. It completes once; later attempts get COMPLETING_ALREADY.
 */
public abstract class Job extends AbstractCoroutineContextElement {
    /**
     * False for a coroutine that is created to be started later (the lazy start mode).
     */
    public final boolean active;
    public Job parent;
    public boolean completed;

    public Job(boolean active) {
        super(VpnStateParser.KEY);
        this.active = active;
    }

    public final void initParentJob(Job parent) {
        this.parent = parent;
    }

    /**
     * Takes the final state, a value or a CompletedExceptionally, and hands it to
     * onCompletionResult. A failure of that handler goes to cancelInternal rather than to the
     * caller that completed the job.
     */
    public final Object makeCompletingOnce(Object proposedUpdate) {
        synchronized (this) {
            if (this.completed) {
                return BooleanUtils.COMPLETING_ALREADY;
            }
            this.completed = true;
        }
        try {
            onCompletionResult(proposedUpdate);
        } catch (Throwable th) {
            cancelInternal(new StateError("Exception in completion handler of " + this, th));
        }
        return proposedUpdate;
    }

    public void afterResume(Object state) {
    }

    public abstract void onCompletionResult(Object state);

    public abstract String nameString();

    public abstract void cancelInternal(StateError error);
}
