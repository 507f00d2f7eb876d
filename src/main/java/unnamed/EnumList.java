/*
 * Read-only random-access list over an array of enum constants. contains, indexOf and lastIndexOf
 * do no scanning: they use an element's ordinal as its array index and check that the constant
 * stored there is that same element. All lookups take constant time, and a constant whose ordinal
 * does not match its position in the array is reported as absent.
 */
package unnamed;

import java.io.Serializable;
import java.util.RandomAccess;

public final class EnumList extends CollectionBase implements IndexedCollection, RandomAccess, Serializable {
    public final Enum[] entries;

    public EnumList(Enum[] entries) {
        super(0);
        this.entries = entries;
    }

    @Override
    public final int getSize() {
        return this.entries.length;
    }

    @Override
    public final boolean contains(Object obj) {
        if (!(obj instanceof Enum)) {
            return false;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        Enum[] enumArr = this.entries;
        // Example: with entries [A, B, C], B has ordinal 1 and entries[1] == B, so the result is
        // true. A constant from another enum whose ordinal is 1 fails the identity check.
        return (ordinal >= 0 && ordinal < enumArr.length ? enumArr[ordinal] : null) == element;
    }

    @Override
    public final Object get(int i) {
        Enum[] enumArr = this.entries;
        int length = enumArr.length;
        if (i < 0 || i >= length) {
            // Negative indexes and indexes at or past the array length go to
            // Preconditions.indexOutOfBounds along with the index and size.
            Preconditions.indexOutOfBounds("index: ", i, ", size: ", length);
            return null;
        }
        return enumArr[i];
    }

    @Override
    public final int indexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        Enum[] enumArr = this.entries;
        if ((ordinal >= 0 && ordinal < enumArr.length ? enumArr[ordinal] : null) == element) {
            return ordinal;
        }
        return -1;
    }

    @Override
    public final int lastIndexOf(Object obj) {
        if (!(obj instanceof Enum)) {
            return -1;
        }
        Enum element = (Enum) obj;
        int ordinal = element.ordinal();
        Enum[] enumArr = this.entries;
        // Each constant can sit only at its own ordinal slot, so the last index always equals the
        // first index.
        if ((ordinal >= 0 && ordinal < enumArr.length ? enumArr[ordinal] : null) == element) {
            return ordinal;
        }
        return -1;
    }
}
