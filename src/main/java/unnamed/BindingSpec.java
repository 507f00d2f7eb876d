package unnamed;

/**
 * A reference bound to a named member of an owner class.
 */
public interface BindingSpec {
}
