/*
 * An enum with the single constant DEFAULT and no other members.
 */
package unnamed;

public enum MainDispatcherKind {
    DEFAULT
}
