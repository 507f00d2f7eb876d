package unnamed;

/**
 * A block that builds a value when called; SynchronizedLazy runs it at most once per success.
 */
public interface Initializer {
    Object invoke();
}
