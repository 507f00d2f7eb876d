/*
 * Immutable value holding one flag, showTitle, with equality, hashing and text form all based only
 * on that flag.
 */
package unnamed;

public final class BrowserOptions {
    public final boolean showTitle;

    public BrowserOptions(boolean showTitle) {
        this.showTitle = showTitle;
    }

    @Override
    public final boolean equals(Object other) {
        // The class must match exactly, and this is tested before identity, so null yields false
        // without any cast.
        if (other == null || !other.getClass().equals(BrowserOptions.class)) {
            return false;
        }
        if (this == other) {
            return true;
        }
        return BooleanUtils.areEqual(this.showTitle, ((BrowserOptions) other).showTitle);
    }

    @Override
    public final int hashCode() {
        // Mixes the class hash with the flag's hash, so equal options give equal hashes.
        return (BrowserOptions.class.hashCode() * 31) + BooleanUtils.hashOf(this.showTitle);
    }

    @Override
    public final String toString() {
        return "BrowserOptions(showTitle=" + this.showTitle + ")";
    }
}
