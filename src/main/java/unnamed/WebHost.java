package unnamed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Browser;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

/**
 * The in-app web view screen. It shows the URL it is started with and closes on the
 * "close action" broadcast.
 */
public final class WebHost extends Activity {
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_ENABLE_JAVASCRIPT = "enableJavaScript";
    public static final String EXTRA_ENABLE_DOM_STORAGE = "enableDomStorage";

    /**
     * The screen's content: the web view that shows the page.
     */
    public static final class Container {
        public final WebView webView;

        public Container(WebView webView) {
            this.webView = webView;
        }
    }

    public Container container;

    public final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        WebView webView = new WebView(this);
        this.container = new Container(webView);
        webView.getSettings().setJavaScriptEnabled(intent.getBooleanExtra(EXTRA_ENABLE_JAVASCRIPT, false));
        webView.getSettings().setDomStorageEnabled(intent.getBooleanExtra(EXTRA_ENABLE_DOM_STORAGE, false));
        // Links followed in the page load in this same web view instead of leaving the app.
        webView.setWebViewClient(new UrlOverrideClient(this));
        setContentView(webView);
        Map<String, String> headers = new HashMap<>();
        Bundle headersBundle = intent.getBundleExtra(Browser.EXTRA_HEADERS);
        for (String key : headersBundle.keySet()) {
            headers.put(key, headersBundle.getString(key));
        }
        webView.loadUrl(intent.getStringExtra(EXTRA_URL), headers);
        // The broadcast comes from this app only.
        registerReceiver(this.closeReceiver, new IntentFilter("close action"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(this.closeReceiver);
        super.onDestroy();
    }
}
