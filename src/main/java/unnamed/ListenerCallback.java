/*
 * Passes a WindowLayoutInfo value to one stored target chosen by kind. With kind 0, cb is a
 * FlutterRenderView whose display features are updated. With any other kind, cb is a
 * LayoutInfoReceiver that gets onWindowLayoutInfo.
 */
package unnamed;

/**
 * 监听回调
 */
public final class ListenerCallback implements ValueConsumer {

    public final int kind;

    public final Object cb;

    public ListenerCallback(int kindVal, Object cbVal) {
        kind = kindVal;
        cb = cbVal;
    }

    @Override
    public final void accept(Object value) {
        int kind = this.kind;
        Object cbVal = cb;
        switch (kind) {
            case 0 -> {
                FlutterRenderView view = (FlutterRenderView) cbVal;
                view.setWindowInfoListenerDisplayFeatures((WindowLayoutInfo) value);
            }
            default -> {
                LayoutInfoReceiver receiver = (LayoutInfoReceiver) cbVal;
                receiver.onWindowLayoutInfo((WindowLayoutInfo) value);
            }
        }
    }
}
