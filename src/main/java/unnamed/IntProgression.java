/*
 * Describes an arithmetic run of ints from first toward last by a non-zero step, and hands
 * iteration to Kotlin's IntProgressionIterator. The constructor rejects a zero or Int.MIN_VALUE
 * step, then moves last onto the grid first, first+step, and so on, so that last is the final
 * value actually reached. Equality and hashing treat every empty progression as one value.
 */
package unnamed;

import java.util.Iterator;

import kotlin.ranges.IntProgressionIterator;

public final class IntProgression implements Iterable {
    public static final IntProgression EMPTY = new IntProgression(1, 0, 1);
    public final int first;
    public final int last;
    public final int step;

    public IntProgression(int first, int last, int step) {
        if (step == 0) {
            Preconditions.fail("Step must be non-zero.");
            throw null;
        } else if (step == Integer.MIN_VALUE) {
            Preconditions.fail("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
            throw null;
        } else {
            this.first = first;
            // Move the last element back onto the step grid that starts at first
            if (step > 0) {
                // When first >= last the run is empty or holds one value, so last is kept as
                // given.
                if (first < last) {
                    // Example: first=1, last=10, step=4 gives lastMod 2, firstMod 1 and difference
                    // 1, so last becomes 9 and the values are 1, 5, 9.
                    int lastMod = last % step;
                    // Java's % keeps the sign of the dividend, so a negative remainder is shifted
                    // into 0..step-1.
                    if (lastMod < 0) {
                        lastMod += step;
                    }
                    int firstMod = first % step;
                    if (firstMod < 0) {
                        firstMod += step;
                    }
                    int difference = (lastMod - firstMod) % step;
                    if (difference < 0) {
                        difference += step;
                    }
                    last -= difference;
                }
            } else if (step >= 0) {
                Preconditions.fail("Step is zero.");
                throw null;
            } else if (first > last) {
                // Negation cannot overflow here because Int.MIN_VALUE was rejected above. Example:
                // first=10, last=1, step=-4 gives firstMod 2, lastMod 1 and difference 1, so last
                // becomes 2 and the values are 10, 6, 2.
                int negatedStep = -step;
                int firstMod = first % negatedStep;
                if (firstMod < 0) {
                    firstMod += negatedStep;
                }
                int lastMod = last % negatedStep;
                if (lastMod < 0) {
                    lastMod += negatedStep;
                }
                int difference = (firstMod - lastMod) % negatedStep;
                if (difference < 0) {
                    difference += negatedStep;
                }
                last += difference;
            }
            this.last = last;
            this.step = step;
        }
    }

    /**
     * First, last and step are compared. All empty progressions count as equal.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof IntProgression) {
            if (isEmpty() && ((IntProgression) obj).isEmpty()) {
                return true;
            }
            IntProgression intProgression = (IntProgression) obj;
            return this.first == intProgression.first && this.last == intProgression.last
                    && this.step == intProgression.step;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // All empty progressions share hash -1 to match equals. Step is left out of the hash,
        // which still holds up because equal progressions also have equal first and last.
        if (isEmpty()) {
            return -1;
        }
        return (this.first * 31) + this.last;
    }

    public final boolean isEmpty() {
        // With a positive step the run is empty once first is past last, and with a negative step
        // once first is below last.
        return this.step > 0 ? this.first > this.last : this.first < this.last;
    }

    @Override
    public final Iterator iterator() {
        return new IntProgressionIterator(this.first, this.last, this.step);
    }

    @Override
    public final String toString() {
        // The step is not shown, so progressions that differ only in step print the same text.
        return this.first + ".." + this.last;
    }
}
