package unnamed;

import android.app.Activity;

/**
 * Holds one object for its user: for kind 29 the WindowBackend whose listeners get the layout
 * changes, for the image decoder the texture entry whose header is decoded.
 */
public final class SemanticsHolder {
    public final int kind;
    public final Object texture;

    public SemanticsHolder(int kind, Object texture) {
        this.kind = kind;
        this.texture = texture;
    }

    /**
     * Gives a new layout of the activity to each of its listeners and records it as their last.
     */
    public void onWindowLayoutChanged(Activity activity, WindowLayoutInfo layout) {
        WindowBackend backend = (WindowBackend) this.texture;
        for (Object item : backend.callbacks) {
            ListenerInfo info = (ListenerInfo) item;
            if (info.reference.equals(activity)) {
                info.window = layout;
                info.consumer.accept(layout);
            }
        }
    }
}
