package unnamed;

/**
 * The accessibility bridge's change listener: it updates the render view it targets.
 */
public final class Callback {
    public final Object target;

    public Callback(Object target) {
        this.target = target;
    }
}
