package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 只允许消耗一次的序列，包装另一个序列
 */
public final class SequenceOnce implements ValueSequence {

    public final AtomicReference sequenceSource;

    public SequenceOnce(SourceSequence sequence) {
        this.sequenceSource = new AtomicReference<>(sequence);
    }

    @Override
    public final Iterator iterator() {
        // 只允许消耗一次
        ValueSequence sequence = (ValueSequence) this.sequenceSource.getAndSet(null);
        if (sequence != null) {
            return sequence.iterator();
        }
        Preconditions.fail("This sequence can be consumed only once.");
        return null;
    }
}
