/*
 * An ErrorBase that tests whether a given Throwable matches.
 */
package unnamed;

public interface ErrorMatcher extends ErrorBase {

    boolean matches(Throwable t);

}
