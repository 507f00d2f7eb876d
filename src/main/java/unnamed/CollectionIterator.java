/*
 * Index-based iterator over an IndexedStore. It yields values when kind is 0 and keys for any
 * other kind, from index 0 up to a limit read from the store's size at construction. remove
 * deletes the element last returned and moves both index and limit back by one, so the count of
 * remaining steps matches the smaller store.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class CollectionIterator implements Iterator {
    public int index;
    /**
     * Set by next and cleared by remove, so only one remove is allowed per next.
     */
    public boolean canRemove;
    /**
     * The limit is read once here, not on every hasNext. Removals made through this iterator
     * adjust it; other changes to the store do not.
     */
    public int limit;
    public int kind;
    public IndexedStore store;

    public CollectionIterator(IndexedStore store, int kind) {
        this.kind = kind;
        if (kind != 1) {
            this.store = store;
            this.limit = store.size;
            return;
        }
        this.store = store;
        this.limit = store.size;
    }

    public CollectionIterator(int limit) {
        this.limit = limit;
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.limit;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            int i = this.index;
            int kind = this.kind;
            IndexedStore store = this.store;
            Object element = kind != 0 ? store.getKey(i) : store.getValue(i);
            this.index++;
            this.canRemove = true;
            return element;
        }
        throw new NoSuchElementException();
    }

    @Override
    public final void remove() {
        if (this.canRemove) {
            // Example: after next returns element 2, index is 3. remove deletes slot 2 and sets
            // index back to 2, and the limit drops from, say, 5 to 4.
            int i = this.index - 1;
            this.index = i;
            int kind = this.kind;
            IndexedStore store = this.store;
            if (kind != 0) {
                store.removeAt(i);
            } else {
                store.removeAt(i);
            }
            this.limit--;
            this.canRemove = false;
            return;
        }
        // Reached when remove comes before any next or twice in a row.
        Preconditions.illegalState("Call next() before removing an element.");
    }
}
