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
     * Copies the whole source into destination, starting at destinationOffset. defaults is the
     * mask of the arguments left at their default value: the source's start and end, and at times
     * the offset too, which is then given as 0.
     */
    public static void copyInto(byte[] source, byte[] destination, int destinationOffset, int defaults) {
        System.arraycopy(source, 0, destination, destinationOffset, source.length);
    }
}
