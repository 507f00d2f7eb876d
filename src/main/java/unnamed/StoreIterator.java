/*
 * Iterates an IndexedStore from index 0 up to the store's current size, yielding each key with its
 * value as an immutable map entry.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the entries of a store as key-value pairs, reading its live size.
 */
public final class StoreIterator implements Iterator {
    public final IndexedStore store;
    public int index;

    public StoreIterator(IndexedStore store) {
        this.store = store;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.store.size;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment: on a store of size 2, this yields index 0, then 1, and then hasNext
        // turns false.
        int i = this.index++;
        return new AbstractMap.SimpleImmutableEntry(this.store.getKey(i), this.store.getValue(i));
    }
}
