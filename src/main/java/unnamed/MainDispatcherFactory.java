/*
 * An empty interface; LevelSetting implements it, so its constant can pass as one.
 */
package unnamed;

public interface MainDispatcherFactory {
}
