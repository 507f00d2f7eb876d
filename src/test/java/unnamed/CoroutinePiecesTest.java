/*
 * Unit tests for the coroutine machinery: starting an AbstractCoroutine in each start mode,
 * suspension and late resumption, a latch that parks a continuation, a start wrapper that takes
 * two resumes, and continuations that re-enter their function. Two small recorders stand in for
 * completions and count how often they are called.
 */
package unnamed;

import static org.junit.Assert.*;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import org.junit.Test;

public class CoroutinePiecesTest {
    /**
     * What a suspending block returns instead of a result when it has parked its continuation.
     */
    private static final Object SUSPENDED = IntrinsicsKt.getCOROUTINE_SUSPENDED();

    /**
     * A completion that keeps the last value it was resumed with and counts resumes.
     */
    static final class Recorder implements Continuation<Object> {
        Object value;
        int calls;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object value) {
            this.value = value;
            calls++;
        }
    }

    /**
     * Counts finishing calls, so a second completion would show as 2.
     */
    static final class TestCoroutine extends AbstractCoroutine {
        Object value;
        Throwable failure;
        int completions;

        TestCoroutine() {
            super(EmptyCoroutineContext.INSTANCE, true);
        }

        @Override
        public void onSuccess(Object value) {
            this.value = value;
            completions++;
        }

        @Override
        public void onCancellation(Throwable failure, boolean handled) {
            this.failure = failure;
            completions++;
        }
    }

    @Test
    public void coroutineInEachStartModeCompletesWithResultOrFailure() {
        for (StartMode mode : new StartMode[]{StartMode.DEFAULT, StartMode.ATOMIC, StartMode.UNDISPATCHED}) {
            TestCoroutine ok = new TestCoroutine();
            // In each eager mode the block runs during start: ok is its own receiver and is
            // returned, so ok finishes with itself as value, while a thrown exception reaches
            // onCancellation unchanged.
            ok.start(mode, ok, (receiver, continuation) -> receiver);
            assertSame(mode.name(), ok, ok.value);
            TestCoroutine bad = new TestCoroutine();
            IllegalStateException error = new IllegalStateException(mode.name());
            bad.start(mode, null, (receiver, continuation) -> {
                throw error;
            });
            assertSame(error, bad.failure);
            assertNull(bad.value);
        }
        TestCoroutine lazy = new TestCoroutine();
        // LAZY only keeps the block, so nothing runs or completes.
        lazy.start(StartMode.LAZY, null, (receiver, continuation) -> {
            throw new AssertionError("a lazy coroutine does not run at start");
        });
        assertEquals(0, lazy.completions);
    }

    @Test
    public void suspendedCoroutineCompletesOnceWhenResumed() {
        Continuation<?>[] parked = new Continuation<?>[1];
        TestCoroutine coroutine = new TestCoroutine();
        // The coroutine is the Job its own context holds under KEY.
        assertSame(coroutine, coroutine.getContext().get(VpnStateParser.KEY));
        coroutine.start(StartMode.DEFAULT, null, (receiver, continuation) -> {
            parked[0] = (Continuation<?>) continuation;
            return SUSPENDED;
        });
        assertEquals(0, coroutine.completions);
        parked[0].resumeWith("late");
        assertEquals("late", coroutine.value);
        // A resume after completion changes nothing: still one completion, value still late.
        coroutine.resumeWith("again");
        assertEquals(1, coroutine.completions);
        assertEquals("late", coroutine.value);
    }

    @Test
    public void latchResumesAtOnceOrAfterRelease() {
        SuspendLatch latch = new SuspendLatch();
        Recorder frame = new Recorder();
        // An unset latch returns Unit at once; once PENDING is stored, await parks the frame in
        // the latch and returns SUSPENDED, and resuming the parked frame delivers Unit.
        assertSame(Unit.INSTANCE, latch.await(frame));
        assertEquals(0, frame.calls);
        latch.latch.set(BooleanUtils.PENDING);
        assertSame(SUSPENDED, latch.await(frame));
        assertEquals(0, frame.calls);
        ((Continuation<?>) latch.latch.getAndSet(null)).resumeWith(Unit.INSTANCE);
        assertEquals(1, frame.calls);
        assertSame(Unit.INSTANCE, frame.value);
    }

    @Test
    public void startCoroutineReturnsOwnersResultAndRefusesAThirdResume() {
        Recorder done = new Recorder();
        StartCoroutine start = new StartCoroutine(continuation -> SUSPENDED, done);
        // The first resume runs the block, which suspends, so done is untouched; the second hands
        // its value to done; a third is refused.
        start.resumeWith(Unit.INSTANCE);
        assertEquals(0, done.calls);
        start.resumeWith("owner's result");
        assertEquals("owner's result", done.value);
        assertThrows(IllegalStateException.class, () -> start.invokeSuspend("third"));
    }

    @Test
    public void continuationsReenterTheirFunctionWithTheResult() {
        Recorder done = new Recorder();
        // The function receives the ResumeContinuation itself, with a negative label and the
        // resumed x in result; its return reaches done.
        ResumeContinuation resume = new ResumeContinuation((argument, continuation) -> {
            ResumeContinuation frame = (ResumeContinuation) continuation;
            assertTrue(frame.label < 0);
            return "got " + frame.result;
        }, new SuspendContinuation(done, EmptyCoroutineContext.INSTANCE));
        resume.resumeWith("x");
        assertEquals("got x", done.value);

        Continuation<?>[] parked = new Continuation<?>[1];
        Recorder completion = new Recorder();
        // runSuspending passes SUSPENDED through; a failure resumed later reaches the completion
        // as a Result.Failure with the same exception.
        assertSame(SUSPENDED, Checks.runSuspending((argument, continuation) -> {
            parked[0] = continuation;
            return SUSPENDED;
        }, "a", completion));
        RuntimeException error = new RuntimeException();
        parked[0].resumeWith(ResultKt.createFailure(error));
        assertSame(error, ((Result.Failure) completion.value).exception);
    }
}
