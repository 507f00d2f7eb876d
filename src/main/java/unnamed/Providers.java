/*
 * Wraps a class in a plain Provider, never in the PackageProvider subclass.
 */
package unnamed;

public final class Providers {
    private Providers() {
    }

    public static Provider create(Class jClass) {
        return new Provider(jClass);
    }
}
