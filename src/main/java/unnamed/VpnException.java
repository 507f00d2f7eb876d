package unnamed;

/**
 * A failed VPN step. code is the error code that is reported to the UI.
 */
public final class VpnException extends Exception {
    public final String code;

    public VpnException(String code) {
        super(code);
        this.code = code;
    }
}
