package unnamed;

import xyz.cytatec.client.MainActivity;

/**
 * kind 1 hands the latency list to the caller's callback; kind 2 fails the pending call whose
 * prompt could not be shown.
 */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public CallbackTask(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            ((ResultCallback) target).onResult(argument);
            return;
        }
        MainActivity activity = (MainActivity) target;
        // Only the call that owned the prompt is failed; a newer call keeps its slot.
        if (activity.pendingCallback == argument) {
            activity.failWithCode("SERVICE_START_FAILED");
        }
    }
}
