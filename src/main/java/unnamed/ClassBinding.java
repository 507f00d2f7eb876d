/*
 * Serializable description of a named binding: a target object, the owning class, a name, a
 * signature and a top-level flag. It also holds a transient delegate, which starts null and is not
 * serialized. createProvider picks how the owner class is wrapped based on the flag.
 */
package unnamed;

import java.io.Serializable;

public abstract class ClassBinding implements BindingSpec, Serializable {
    public transient BindingSpec delegate;
    public final Object target;
    public final Class ownerClass;
    public final String name;
    public final String signature;
    public final boolean topLevel;

    public ClassBinding(Object target, Class ownerClass, String name, String signature, boolean topLevel) {
        this.target = target;
        this.ownerClass = ownerClass;
        this.name = name;
        this.signature = signature;
        this.topLevel = topLevel;
    }

    public final Provider createProvider() {
        boolean topLevel = this.topLevel;
        Class ownerClass = this.ownerClass;
        // A top-level binding gets a PackageProvider over the owner class. All other bindings go
        // through Providers.create.
        if (topLevel) {
            return new PackageProvider(ownerClass);
        }
        return Providers.create(ownerClass);
    }
}
