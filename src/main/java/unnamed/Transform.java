/*
 * Hands back a value chosen from the given one; implementations decide how.
 */
package unnamed;

public interface Transform {
    Object select(Object value);
}
