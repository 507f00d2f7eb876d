package unnamed;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The URL launcher as the UI's message channels reach it.
 */
public interface UrlLauncherApi {
    /**
     * Registers the launcher's five operations (ChannelMethodDispatcher kinds 0 to 4) on the
     * host's message channels. The openUrlInApp message [url, flag, web view options map,
     * browser options map] arrives with plain maps; they are turned into WebViewOptions and
     * BrowserOptions here, as the dispatcher expects.
     */
    static void setUp(BaseActivity host, EngineState api) {
        host.registerMessageChannel("url_launcher/canLaunchUrl", new ChannelMethodDispatcher(api, 0));
        host.registerMessageChannel("url_launcher/launchUrl", new ChannelMethodDispatcher(api, 1));
        ChannelMethodDispatcher openUrlInApp = new ChannelMethodDispatcher(api, 2);
        host.registerMessageChannel("url_launcher/openUrlInApp", (message, reply) -> {
            List args = (List) message;
            Map webViewOptions = (Map) args.get(2);
            Map browserOptions = (Map) args.get(3);
            openUrlInApp.onMessage(Arrays.asList(args.get(0), args.get(1),
                    new WebViewOptions((Boolean) webViewOptions.get("enableJavaScript"), (Boolean) webViewOptions.get("enableDomStorage"), (Map) webViewOptions.get("headers")),
                    new BrowserOptions((Boolean) browserOptions.get("showTitle"))), reply);
        });
        host.registerMessageChannel("url_launcher/supportsInAppBrowser", new ChannelMethodDispatcher(api, 3));
        host.registerMessageChannel("url_launcher/closeWebView", new ChannelMethodDispatcher(api, 4));
    }
}
