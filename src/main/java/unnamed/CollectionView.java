/*
 * Read-only Set view of an IndexedStore. Its size is the store's live size, and iteration is
 * delegated to StoreIterator.
 */
package unnamed;

import java.util.AbstractSet;
import java.util.Iterator;

public final class CollectionView extends AbstractSet {
    public final IndexedStore store;

    public CollectionView(IndexedStore store) {
        this.store = store;
    }

    @Override
    public final Iterator iterator() {
        IndexedStore store = this.store;
        return new StoreIterator(store);
    }

    @Override
    public final int size() {
        return this.store.size;
    }
}
