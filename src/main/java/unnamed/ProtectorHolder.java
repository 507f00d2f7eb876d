package unnamed;

/**
 * The protector the core's protect calls go to. It is swapped on every core start and cleared on
 * stop.
 */
public final class ProtectorHolder {
    public volatile SocketProtector protector;
}
