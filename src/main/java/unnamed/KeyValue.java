package unnamed;

/**
 * One key and its value, as handed to MapFactory.mapOf.
 */
public final class KeyValue {
    public final Object key;
    public final Object value;

    public KeyValue(Object key, Object value) {
        this.key = key;
        this.value = value;
    }
}
