package unnamed;

/**
 * A render surface; renderer is null while no engine is attached.
 */
public final class Constraints {
    public final io.flutter.embedding.engine.renderer.FlutterRenderer renderer;

    public Constraints(io.flutter.embedding.engine.renderer.FlutterRenderer renderer) {
        this.renderer = renderer;
    }
}
