package unnamed;

import xyz.cytatec.client.CytatecVpnService;

/**
 * The watchdog's bound reference to the service's terminateStuckVpnProcess.
 */
public final class Listener extends ClassBinding {

    /**
     * arity and kind tell which function is bound; the only one bound here takes the error code.
     * Bit 1 of flags marks a top-level function.
     */
    public Listener(int arity, Object target, Class ownerClass, String name, String signature, int flags, int unused, int kind) {
        super(target, ownerClass, name, signature, (flags & 1) == 1);
    }

    public final void onEvent(String code) {
        ((CytatecVpnService) this.target).terminateStuckVpnProcess(code);
    }
}
