/*
 * Wraps a sequence so that it can be iterated only once: the first iterator() call takes the
 * wrapped sequence out, and every later call fails.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.sequences.Sequence;

/**
 * 只允许消耗一次的序列，包装另一个序列
 */
public final class SequenceOnce implements Sequence {

    public final AtomicReference sequenceSource;

    public SequenceOnce(Sequence sequence) {
        this.sequenceSource = new AtomicReference<>(sequence);
    }

    @Override
    public final Iterator iterator() {
        // 只允许消耗一次
        Sequence sequence = (Sequence) this.sequenceSource.getAndSet(null);
        // getAndSet(null) hands the sequence to exactly one caller, even across threads; every
        // other caller finds null and reaches Preconditions.fail.
        if (sequence != null) {
            return sequence.iterator();
        }
        Preconditions.fail("This sequence can be consumed only once.");
        return null;
    }
}
