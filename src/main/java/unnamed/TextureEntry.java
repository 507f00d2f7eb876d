package unnamed;

/**
 * A native image target, known to the engine by its handle.
 */
public final class TextureEntry {
    public final long handle;

    public TextureEntry(long handle) {
        this.handle = handle;
    }
}
