package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Browser;

import java.util.Map;

/**
 * State of the embedding that the URL launcher and the Flutter pieces read.
 */
public final class EngineState implements UrlLauncherApi {
    /**
     * The application context: it sends the close broadcast.
     */
    public final Context context;
    /**
     * Resolves which activity would handle a URL.
     */
    public final ContextHolder contextHolder;
    /**
     * The attached activity that starts launches; null when none is attached.
     */
    public final Activity activity;

    public EngineState(Context context, Activity activity) {
        this.context = context;
        this.contextHolder = new ContextHolder(context);
        this.activity = activity;
    }

    /**
     * Opens the URL in the in-app web view screen with the web view options. Gives false when
     * the screen cannot be started. The flag and the browser options are for a custom tab,
     * which this app does not bundle.
     */
    public final Boolean openUrlInApp(String url, boolean allowCustomTab, WebViewOptions webViewOptions, BrowserOptions browserOptions) {
        if (this.activity == null) {
            throw new ChannelError();
        }
        Intent intent = new Intent(this.activity, WebHost.class)
                .putExtra(WebHost.EXTRA_URL, url)
                .putExtra(WebHost.EXTRA_ENABLE_JAVASCRIPT, webViewOptions.enableJavaScript)
                .putExtra(WebHost.EXTRA_ENABLE_DOM_STORAGE, webViewOptions.enableDomStorage)
                .putExtra(Browser.EXTRA_HEADERS, headersToBundle(webViewOptions.headers));
        try {
            this.activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * An in-app browser is available when some installed app offers a custom tabs service.
     */
    public final Boolean supportsInAppBrowser() {
        Intent service = new Intent("android.support.customtabs.action.CustomTabsService");
        return !this.context.getPackageManager().queryIntentServices(service, 0).isEmpty();
    }

    /**
     * The request headers as a Bundle of strings, the form Browser.EXTRA_HEADERS takes.
     */
    public static Bundle headersToBundle(Map headers) {
        Bundle bundle = new Bundle();
        for (Object key : headers.keySet()) {
            bundle.putString((String) key, (String) headers.get(key));
        }
        return bundle;
    }

    /** The engine's native side; null until an engine is attached. */
    public io.flutter.embedding.engine.FlutterJNI flutterJni;

    /** The engine's renderer, which draws through the same native side. */
    public io.flutter.embedding.engine.renderer.FlutterRenderer renderer;

    /** The key event responders, each asked in turn. */
    public KeyboardManager[] managers;
}
