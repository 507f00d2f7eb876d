/*
 * Runs a given Runnable each time the Flutter UI reports that it is displayed. After running it,
 * the listener removes itself from the owner's renderer if there is one; hide events are ignored.
 */
package unnamed;

public final class OnFirstFrameListener implements UiDisplayListener {
  public final Constraints owner;
  public final Runnable onFirstFrame;

  public OnFirstFrameListener(Constraints owner, Runnable onFirstFrame) {
    this.owner = owner;
    this.onFirstFrame = onFirstFrame;
  }

  @Override
  public final void onUiHidden() {}

  @Override
  public final void onUiDisplayed() {
    this.onFirstFrame.run();
    io.flutter.embedding.engine.renderer.FlutterRenderer renderer = this.owner.renderer;
    if (renderer != null) {
      renderer.flutterJNI.removeIsDisplayingFlutterUiListener(this);
    }
  }
}
