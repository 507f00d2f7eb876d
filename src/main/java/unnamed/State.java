/*
 * An enum holding the single constant TOMBSTONE and no other members.
 */
package unnamed;

public enum State {
    TOMBSTONE
}
