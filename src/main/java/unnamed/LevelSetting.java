/*
 * A one-constant enum, DEFAULT, typed as the empty MainDispatcherFactory interface.
 */
package unnamed;

public enum LevelSetting implements MainDispatcherFactory {
    DEFAULT
}
