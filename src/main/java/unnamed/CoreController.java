package unnamed;

import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One class for three jobs: the service's network cache, the core watchdog, and the reply of a
 * message channel.
 */
public final class CoreController {
    /**
     * The network cache's states by network. The fields below are not final, so each job's
     * constructor sets only its own.
     */
    public Object map;
    /**
     * The cache's preferred network, or the watchdog's ScheduledExecutorService.
     */
    public Object value;
    /**
     * The watchdog's listener, told the code of a step that ran out of time.
     */
    public Listener listener;

    /**
     * A network cache. The first network put after a clear becomes the preferred one.
     */
    public CoreController(int capacity) {
        this.map = new LinkedHashMap(capacity);
    }

    /**
     * A watchdog with its own timer thread.
     */
    public CoreController(Listener listener) {
        this.listener = listener;
        this.value = Executors.newSingleThreadScheduledExecutor(new ServiceThreadFactory(2));
    }

    public final synchronized void put(Object network, Object state) {
        ((LinkedHashMap) this.map).put(network, state);
        if (this.value == null) {
            this.value = network;
        }
    }

    /**
     * Runs task on the calling thread while a timer is armed. If the timer fires first, the
     * listener gets code and the result is a failed StopResult carrying code, even if the task
     * returns later.
     */
    public final Object runWithTimeout(String code, long timeoutMillis, Initializer task) {
        AtomicBoolean armed = new AtomicBoolean(true);
        Future timeout = ((ScheduledExecutorService) this.value)
                .schedule(new VpnCommand(armed, this, code, 3), timeoutMillis, TimeUnit.MILLISECONDS);
        boolean inTime;
        Object result;
        try {
            result = task.invoke();
        } finally {
            inTime = armed.compareAndSet(true, false);
            if (inTime) {
                timeout.cancel(false);
            }
        }
        return inTime ? result : new StopResult(false, code);
    }

    /**
     * The reply of one message channel call. Not final, so the other two jobs' constructors
     * need not set it.
     */
    public ResultCallback callback;

    public CoreController(ResultCallback callback) {
        this.callback = callback;
    }

    /**
     * Answers the call with the reply message.
     */
    public final void reply(Object message) {
        this.callback.onResult(message);
    }
}
