package unnamed;

import java.util.AbstractList;

/**
 * The shared empty list of display features: a layout with nothing crossing the window.
 */
public final class EmptyWindowLayout extends AbstractList {
    public static final EmptyWindowLayout INSTANCE = new EmptyWindowLayout();

    private EmptyWindowLayout() {
    }

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
