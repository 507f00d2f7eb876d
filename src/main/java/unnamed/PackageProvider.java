package unnamed;

/**
 * Stands for the file class that holds top-level members.
 */
public final class PackageProvider extends Provider {
    public PackageProvider(Class jClass) {
        super(jClass);
    }
}
