/*
 * Unit tests for collection and concurrency helpers: integer progressions, a list backed by enum
 * constants, key and value iterators over one indexed store, a sequence that iterates once, a lazy
 * value and lock-based compare-and-set. Each test builds small inputs and checks results, thrown
 * exceptions and the state left behind.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CollectionPiecesTest {
    enum Letter { A, B, C }

    /**
     * Copies any Iterable into a list so elements can be compared with assertEquals; method
     * references such as once::iterator also fit.
     */
    private static List<Object> toList(Iterable<?> items) {
        List<Object> list = new ArrayList<>();
        items.forEach(list::add);
        return list;
    }

    @Test
    public void progressionElementsAndLastElementRule() {
        // From 0 to 10 by 3 the last element is 9, the largest value reached by whole steps that
        // does not pass 10.
        IntProgression up = new IntProgression(0, 10, 3);
        assertEquals(9, up.last);
        assertEquals(Arrays.asList(0, 3, 6, 9), toList(up));
        // From 10 by -4 the elements are 10, 6, 2; the next, -2, would pass the end 1.
        IntProgression down = new IntProgression(10, 1, -4);
        assertEquals(2, down.last);
        assertEquals(Arrays.asList(10, 6, 2), toList(down));
        // a descending progression is not empty, so it is not equal to another one
        assertFalse(down.isEmpty());
        assertNotEquals(down, new IntProgression(9, 1, -1));
        // A positive step with start 5 above end 1 yields nothing, and such a progression equals
        // EMPTY with the same hash code.
        IntProgression empty = new IntProgression(5, 1, 2);
        assertTrue(empty.isEmpty());
        assertEquals(IntProgression.EMPTY, empty);
        assertEquals(IntProgression.EMPTY.hashCode(), empty.hashCode());
        assertTrue(toList(empty).isEmpty());
        assertThrows(IllegalStateException.class, () -> new IntProgression(0, 1, 0));
    }

    @Test
    public void enumListLookups() {
        EnumList list = new EnumList(Letter.values());
        assertEquals(3, list.size());
        assertSame(Letter.B, list.get(1));
        assertTrue(list.contains(Letter.C));
        // same ordinal, other enum
        assertFalse(list.contains(TimeUnit.MICROSECONDS));
        assertEquals(2, list.indexOf(Letter.C));
        assertEquals(1, list.lastIndexOf(Letter.B));
        // A String spelled like a constant is not found, nor is another enum's constant.
        assertEquals(-1, list.indexOf("A"));
        assertEquals(-1, list.lastIndexOf(TimeUnit.NANOSECONDS));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(3));
        assertThrows(IndexOutOfBoundsException.class, () -> list.get(-1));
    }

    @Test
    public void iteratorRemoveRule() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("a", 1);
        map.put("b", 2);
        map.put("c", 3);
        IndexedStore store = new IndexedStore(map);
        CollectionView view = new CollectionView(store);
        // Kind 1 walks the keys; remove works once per next, so it fails before the first next and
        // right after a removal.
        CollectionIterator keys = new CollectionIterator(store, 1);
        assertThrows(IllegalStateException.class, keys::remove);
        assertEquals("a", keys.next());
        keys.remove();
        assertThrows(IllegalStateException.class, keys::remove);
        assertEquals("b", keys.next());
        assertEquals("c", keys.next());
        assertFalse(keys.hasNext());
        assertThrows(java.util.NoSuchElementException.class, keys::next);
        assertEquals(2, view.size());
        // Kind 0 walks the values; removing 2 deletes entry b, leaving c=3, which the view's own
        // iterator yields as an entry.
        CollectionIterator values = new CollectionIterator(store, 0);
        assertEquals(2, values.next());
        values.remove();
        assertEquals(3, values.next());
        assertEquals(1, view.size());
        Map.Entry<?, ?> entry = (Map.Entry<?, ?>) view.iterator().next();
        assertEquals("c", entry.getKey());
        assertEquals(3, entry.getValue());
    }

    @Test
    public void sequenceIsConsumedOnce() {
        SequenceOnce once = new SequenceOnce(() -> Arrays.asList(1, 2).iterator());
        assertEquals(Arrays.asList(1, 2), toList(once::iterator));
        // The supplier makes a fresh iterator each call, yet the second iterator call still fails.
        assertThrows(IllegalStateException.class, once::iterator);
    }

    @Test
    public void lazyValueComputedOnceAndRetriedAfterThrow() {
        // The first run throws; the second returns v2 because calls is 2 by then.
        int[] calls = {0};
        SynchronizedLazy lazy = new SynchronizedLazy(() -> {
            if (calls[0]++ == 0) {
                throw new IllegalStateException("first");
            }
            return "v" + calls[0];
        });
        assertEquals("Lazy value not initialized yet.", lazy.toString());
        // A throwing initializer leaves the value unset, so the next getValue runs it again; after
        // success the value is kept and the initializer dropped.
        assertThrows(IllegalStateException.class, lazy::getValue);
        assertEquals("v2", lazy.getValue());
        assertEquals("v2", lazy.getValue());
        assertEquals(2, calls[0]);
        assertNull(lazy.initializer);
        assertEquals("v2", lazy.toString());
    }

    @Test
    public void lockBasedCompareAndSet() {
        AtomicFieldUpdater updater = new AtomicFieldUpdater();
        AtomicState state = new AtomicState();
        Node node = new Node();
        // Each compare-and-set succeeds only while the field still holds the expected value.
        assertTrue(updater.compareAndSetValue(state, null, "x"));
        assertFalse(updater.compareAndSetValue(state, null, "y"));
        assertEquals("x", state.value);
        assertTrue(updater.compareAndSetNext(state, null, node));
        assertFalse(updater.compareAndSetNext(state, null, null));
        assertSame(node, state.waiters);
        assertTrue(updater.compareAndSetState(state, null));
        assertSame(State.TOMBSTONE, state.state);
        assertFalse(updater.compareAndSetState(state, null));
    }
}
