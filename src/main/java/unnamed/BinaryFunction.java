/*
 * A function of two untyped arguments that returns one untyped result.
 */
package unnamed;

public interface BinaryFunction {
    Object apply(Object first, Object second);
}
