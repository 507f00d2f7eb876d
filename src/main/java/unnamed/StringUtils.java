package unnamed;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * True when the text is empty or holds only whitespace, by Kotlin's rule (a no-break space
     * counts as whitespace).
     */
    public static boolean isBlank(String text) {
        return kotlin.text.StringsKt.isBlank(text);
    }
}
