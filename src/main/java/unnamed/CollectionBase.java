package unnamed;

import java.util.AbstractList;

/**
 * A read-only list whose size is getSize(). Its text form lists the elements through
 * CollectionElementFormatter.
 */
public abstract class CollectionBase extends AbstractList {
    public CollectionBase(int modCount) {
        this.modCount = modCount;
    }

    public abstract int getSize();

    @Override
    public final int size() {
        return getSize();
    }

    @Override
    public String toString() {
        Transform formatter = new CollectionElementFormatter(this);
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < getSize(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(formatter.select(get(i)));
        }
        return text.append("]").toString();
    }
}
