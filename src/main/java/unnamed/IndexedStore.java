package unnamed;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keys and values kept side by side by index; size is the live count.
 */
public final class IndexedStore {
    public final ArrayList keys = new ArrayList();
    public final ArrayList values = new ArrayList();
    public int size;

    /**
     * Holds the entries of the map in its iteration order.
     */
    public IndexedStore(Map entries) {
        for (Object entry : entries.entrySet()) {
            this.keys.add(((Map.Entry) entry).getKey());
            this.values.add(((Map.Entry) entry).getValue());
        }
        this.size = this.keys.size();
    }

    public final Object getKey(int index) {
        return this.keys.get(index);
    }

    public final Object getValue(int index) {
        return this.values.get(index);
    }

    public final void removeAt(int index) {
        this.keys.remove(index);
        this.values.remove(index);
        this.size--;
    }
}
