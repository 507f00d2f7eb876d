package unnamed;

/**
 * Stands for the class that declares a bound member.
 */
public class Provider {
    public final Class jClass;

    public Provider(Class jClass) {
        this.jClass = jClass;
    }
}
