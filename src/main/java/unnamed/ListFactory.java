package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ListFactory {
    private ListFactory() {
    }

    /**
     * A fixed-size list backed by the given array.
     */
    public static List listOf(Object[] elements) {
        return Arrays.asList(elements);
    }
}
