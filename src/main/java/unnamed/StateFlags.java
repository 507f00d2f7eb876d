/*
 * Plain mutable flags for starting, stopping, reloading and a requested stop. All are false until
 * set.
 */
package unnamed;

public final class StateFlags {
    public boolean starting;
    public boolean stopping;
    public boolean reloading;
    public boolean stopRequested;
}
