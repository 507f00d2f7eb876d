/*
 * Switches light appearance of the status bar and the navigation bar on one Window through the
 * decor view's system UI visibility flags. Making a bar light also clears that bar's translucent
 * flag and turns on drawing of system bar backgrounds, which the light flag needs to take effect.
 * Turning it off clears only the light bit and leaves those window flags as they are.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class WindowStyler extends BooleanUtils {
  public final Window window;

  public WindowStyler(Window window) {
    this.window = window;
  }

  @Override
  public final void setLightNavigationBar(boolean light) {
    if (light) {
      this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
      this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      // The OR keeps any visibility bits that are already set. The AND with the inverted mask in
      // the other branch removes only this one bit.
      this.window.getDecorView().setSystemUiVisibility(
          this.window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
      return;
    }
    this.window.getDecorView().setSystemUiVisibility(
        this.window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
  }

  @Override
  public final void setLightStatusBar(boolean light) {
    if (light) {
      this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
      this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
      this.window.getDecorView().setSystemUiVisibility(
          this.window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      return;
    }
    this.window.getDecorView()
        .setSystemUiVisibility(this.window.getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }
}
