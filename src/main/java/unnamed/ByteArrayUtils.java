package unnamed;

import java.util.Arrays;

public final class ByteArrayUtils {
    private ByteArrayUtils() {
    }

    /**
     * A new array of the bytes from fromIndex (inclusive) to toIndex (exclusive).
     */
    public static byte[] copyOfRange(byte[] source, int fromIndex, int toIndex) {
        return Arrays.copyOfRange(source, fromIndex, toIndex);
    }

    /**
     * Copies the source's bytes from startIndex to its end into destination, starting at
     * destinationOffset.
     */
    public static void copyInto(byte[] source, byte[] destination, int destinationOffset, int startIndex) {
        System.arraycopy(source, startIndex, destination, destinationOffset, source.length - startIndex);
    }
}
