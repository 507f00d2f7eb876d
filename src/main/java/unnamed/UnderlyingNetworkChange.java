/*
 * Immutable pair of a previous and a current value, with null-tolerant equality, hashing and text
 * over both.
 */
package unnamed;

public final class UnderlyingNetworkChange {
    public final Object previous;
    public final Object current;

    public UnderlyingNetworkChange(Object previous, Object current) {
        this.previous = previous;
        this.current = current;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UnderlyingNetworkChange)) {
            return false;
        }
        UnderlyingNetworkChange underlyingNetworkChange = (UnderlyingNetworkChange) obj;
        if (!Checks.areEqual(this.previous, underlyingNetworkChange.previous)) {
            return false;
        }
        return Checks.areEqual(this.current, underlyingNetworkChange.current);
    }

    public final int hashCode() {
        Object previous = this.previous;
        // Example: with previous null and current hashing to 7, the result is 0*31 + 7 = 7.
        // Swapping the two values gives 7*31 + 0 = 217, so order matters.
        int hashCode = (previous == null ? 0 : previous.hashCode()) * 31;
        Object current = this.current;
        return hashCode + (current != null ? current.hashCode() : 0);
    }

    public final String toString() {
        return "UnderlyingNetworkChange(previous=" + this.previous + ", current=" + this.current + ')';
    }
}
