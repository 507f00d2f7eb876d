/*
 * Computes a value once, on first access, using double-checked locking. A plain read of the
 * volatile value returns quickly once it is set. Otherwise the lock is taken, and the initializer
 * runs only if the value still holds the UninitializedValue marker.
 */
package unnamed;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {

    public volatile Object value;

    public Initializer initializer;

    public final Object lock;

    public SynchronizedLazy(Initializer initializerVal) {
        this.initializer = initializerVal;
        this.value = UninitializedValue.INSTANCE;
        this.lock = this;
    }

    public final Object getValue() {
        Object result = value;
        UninitializedValue marker = UninitializedValue.INSTANCE;
        if (result != marker) {
            return result;
        } else {
            synchronized (lock) {
                result = value;
                if (result == marker) {
                    Initializer init = initializer;
                    result = init.invoke();
                    value = result;
                    // The initializer is dropped after use, so it is never called again and
                    // whatever it references can be collected.
                    initializer = null;
                }
            }

            return result;
        }
    }

    @Override
    public final String toString() {
        // value is checked first so that printing does not force initialization.
        return value != UninitializedValue.INSTANCE ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
