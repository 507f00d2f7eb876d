/*
 * Converts collection elements to strings, putting a fixed marker in place of the collection
 * itself so that printing a collection that contains itself does not recurse.
 */
package unnamed;

public final class CollectionElementFormatter implements Transform {
    public final CollectionBase collection;

    public CollectionElementFormatter(CollectionBase collection) {
        this.collection = collection;
    }

    @Override
    public final Object select(Object obj) {
        return obj == this.collection ? "(this Collection)" : String.valueOf(obj);
    }
}
