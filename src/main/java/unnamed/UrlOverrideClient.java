package unnamed;

import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sends every navigation request into the host container's web view with loadUrl and returns true,
 * so the WebView does not load the URL itself.
 */
public final class UrlOverrideClient extends WebViewClient {
  public final WebHost host;

  public UrlOverrideClient(WebHost host) {
    super();
    this.host = host;
  }

  @Override // android.webkit.WebViewClient
  public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    this.host.container.webView.loadUrl(request.getUrl().toString());
    return true;
  }
}
