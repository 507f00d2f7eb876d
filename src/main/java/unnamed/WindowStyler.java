package unnamed;

import android.view.View;
import android.view.Window;

public class WindowStyler extends BooleanUtils {
  public final Window window;

  public WindowStyler(Window window) {
    this.window = window;
  }

  @Override
  public final void setLightNavigationBar(boolean z) {
    if (z) {
      // Turning the light mode off only clears the visibility bit. Window flags changed when
      // turning it on stay as they are.
      this.window.clearFlags(134217728);
      this.window.addFlags(Integer.MIN_VALUE);
      Window window = this.window;
      window.getDecorView().setSystemUiVisibility(
          window.getDecorView().getSystemUiVisibility() | 16);
      return;
    }
    Window window2 = this.window;
    // -17 is ~16, so only that one visibility bit is cleared.
    window2.getDecorView().setSystemUiVisibility(
        window2.getDecorView().getSystemUiVisibility() & (-17));
  }

  @Override
  public final void setLightStatusBar(boolean z) {
    if (z) {
      this.window.clearFlags(67108864);
      this.window.addFlags(Integer.MIN_VALUE);
      Window window = this.window;
      window.getDecorView().setSystemUiVisibility(
          window.getDecorView().getSystemUiVisibility() | 8192);
      return;
    }
    Window window2 = this.window;
    // -8193 is ~8192, so only that one visibility bit is cleared.
    window2.getDecorView()
        .setSystemUiVisibility(window2.getDecorView().getSystemUiVisibility() & (-8193));
  }
}
