package unnamed;

import android.content.Context;

/**
 * The context whose package manager resolves which activity would handle a URL.
 */
public final class ContextHolder {
    public final Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
