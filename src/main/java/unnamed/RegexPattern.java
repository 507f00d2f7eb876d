package unnamed;

import java.util.regex.Pattern;

/**
 * A compiled regular expression.
 */
public final class RegexPattern {
    public final Pattern pattern;

    public RegexPattern(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * True when the whole input matches, not only a part of it.
     */
    public final boolean matches(CharSequence input) {
        return this.pattern.matcher(input).matches();
    }
}
