/*
 * Holds one key event with the engine it goes to, a handled flag that starts false, and an index
 * that starts at the length of engine.managers.
 */
package unnamed;

import android.view.KeyEvent;

public final class KeyEventDispatch {
    public final EngineState engine;
    public final KeyEvent event;
    public boolean handled;
    public int index;

    public KeyEventDispatch(EngineState engine, KeyEvent keyEvent) {
        this.engine = engine;
        this.index = engine.managers.length;
        this.handled = false;
        this.event = keyEvent;
    }
}
