package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True when the text is empty or holds only whitespace.
     */
    public static boolean isBlank(String text) {
        return text.isBlank();
    }
}
