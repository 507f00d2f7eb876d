/*
 * Immutable value of two flags (available, compatible) and two nullable strings (version,
 * errorCode). Equality compares all four, with the strings compared through Checks.areEqual, and
 * toString prints them in declaration order.
 */
package unnamed;

public final class LibXrayProbe {
    public final boolean isAvailable;
    public final boolean isCompatible;
    public final String version;
    public final String errorCode;

    public LibXrayProbe(boolean available, boolean compatible, String version, String errorCode) {
        this.isAvailable = available;
        this.isCompatible = compatible;
        this.version = version;
        this.errorCode = errorCode;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            return obj instanceof LibXrayProbe && this.isAvailable == ((LibXrayProbe) obj).isAvailable && this.isCompatible == ((LibXrayProbe) obj).isCompatible && Checks.areEqual(this.version, ((LibXrayProbe) obj).version) && Checks.areEqual(this.errorCode, ((LibXrayProbe) obj).errorCode);
        }
        return true;
    }

    public final int hashCode() {
        // Fields are combined with the usual multiplier of 31, and a null string adds 0, so
        // hashing never dereferences a null version or errorCode.
        return (((((Boolean.hashCode(this.isAvailable) * 31) + Boolean.hashCode(this.isCompatible)) * 31) + (this.version == null ? 0 : this.version.hashCode())) * 31) + (this.errorCode != null ? this.errorCode.hashCode() : 0);
    }

    public final String toString() {
        return "LibXrayProbe(available=" + this.isAvailable + ", compatible=" + this.isCompatible + ", version=" + this.version + ", errorCode=" + this.errorCode + ')';
    }
}
