package unnamed;

/**
 * The options a layout listener is added with. The listeners here are called directly, so it
 * carries nothing of its own.
 */
public interface Config {
}
