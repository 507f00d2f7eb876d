// Stand-in for the Flutter engine's renderer (io.flutter.embedding.engine.renderer.e): it draws
// through the engine's native bridge a.
package io.flutter.embedding.engine.renderer;

import io.flutter.embedding.engine.FlutterJNI;

public class e {
    public final FlutterJNI a;

    public e(FlutterJNI a) {
        this.a = a;
    }
}
