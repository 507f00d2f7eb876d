package unnamed;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * The view the engine draws into. It keeps the display features of its window for the engine.
 */
public final class FlutterRenderView extends View {
    public final EngineState engine;
    public volatile List displayFeatures = EmptyWindowLayout.INSTANCE;

    public FlutterRenderView(Context context, EngineState engine) {
        super(context);
        this.engine = engine;
    }

    public void setWindowInfoListenerDisplayFeatures(WindowLayoutInfo info) {
        this.displayFeatures = info.displayFeatures;
    }
}
