/*
 * Drives the url_launcher channels of a Robolectric-built MainActivity. call sends a positional
 * argument list on "url_launcher/<name>" and returns the first reply: a one-element result list,
 * or a code, message and details list on error. handle registers a resolvable VIEW activity in the
 * shadow package manager, so a URL can go from unlaunchable to launchable. The tests cover launch
 * checks, launching with headers, opening a URL in WebHost and closing it, custom tabs support and
 * the no-activity error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Browser;
import android.webkit.WebResourceRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import xyz.cytatec.client.MainActivity;

/** Job 11 through the "url_launcher/..." channels that the activity registers. */
@RunWith(RobolectricTestRunner.class)
public class UrlLauncherTest {
    static final String URL = "https://example.com/a";
    MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
    }

    Object call(String channel, Object... message) {
        List<Object> replies = new ArrayList<>();
        activity.deliver("url_launcher/" + channel, null, List.of(message), replies::add);
        // The reply is read as soon as deliver returns, so these channels must answer
        // synchronously; with no reply, get(0) throws.
        return replies.get(0);
    }

    void handle(String uri, String pkg, String cls) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName = pkg;
        info.activityInfo.name = cls;
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    @Test
    public void canLaunchAndLaunchWithHeaders() {
        assertEquals(List.of(false), call("canLaunchUrl", URL));
        handle(URL, "org.browser", "org.browser.Main");
        // The platform's fallback activity counts as no handler.
        handle("x:y", "com.android.fallback", "com.android.fallback.Fallback");
        assertEquals(List.of(true), call("canLaunchUrl", URL));
        assertEquals(List.of(false), call("canLaunchUrl", "x:y"));

        assertEquals(List.of(true), call("launchUrl", URL, Map.of("X-Token", "t"), false));
        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals(URL, launched.getDataString());
        // Headers travel as a Bundle under the browser headers extra, one string per header name.
        assertEquals("t", launched.getBundleExtra(Browser.EXTRA_HEADERS).getString("X-Token"));
        // With activity checking on, starting an intent that nothing resolves throws, so launching
        // "none:x" must be reported as false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(List.of(false), call("launchUrl", "none:x", Map.of(), false));
    }

    @Test
    public void openInAppThenClose() {
        Map options = Map.of("enableJavaScript", true, "enableDomStorage", false, "headers", Map.of("A", "b"));
        // The arguments are the URL, a false flag, the web view options and the browser options. A
        // true reply means an intent for WebHost was started, which the test then builds into a
        // live activity.
        assertEquals(List.of(true), call("openUrlInApp", URL, false, options, Map.of("showTitle", false)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebHost.class.getName(), started.getComponent().getClassName());
        WebHost host = Robolectric.buildActivity(WebHost.class, started).setup().get();
        ShadowWebView web = shadowOf(host.container.webView);
        assertEquals(URL, web.getLastLoadedUrl());
        assertEquals(Map.of("A", "b"), web.getLastAdditionalHttpHeaders());
        assertTrue(host.container.webView.getSettings().getJavaScriptEnabled());
        // A followed link loads in the same web view.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(URL + "/b"));
        // Every method of the proxy returns the same Uri, so the request's URL is URL + "/b". A
        // true result means the client handled the link by loading it in host's own web view.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(host.container.webView, link));
        assertEquals(URL + "/b", web.getLastLoadedUrl());

        assertEquals(Arrays.asList((Object) null), call("closeWebView"));
        // closeWebView replies at once with a null result, but the finish only shows after the
        // main looper runs its pending tasks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void inAppBrowserSupport() {
        assertEquals(List.of(false), call("supportsInAppBrowser"));
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "org.browser";
        info.serviceInfo.name = "org.browser.Tabs";
        // With no service resolving the custom tabs action the check is false; one registered
        // service entry makes it true.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService"), info);
        assertEquals(List.of(true), call("supportsInAppBrowser"));
    }

    @Test
    public void noActivityGivesErrorReply() {
        // Re-registers the handlers with an engine state whose second argument is null, so both
        // launching calls take the no-activity branch.
        UrlLauncherApi.setUp(activity, new EngineState(activity.getApplicationContext(), null));
        List expected = Arrays.asList("NO_ACTIVITY", "Launching a URL requires a foreground activity.", null);
        assertEquals(expected, call("launchUrl", URL, Map.of(), false));
        assertEquals(expected, call("openUrlInApp", URL, false, Map.of("enableJavaScript", false,
                "enableDomStorage", false, "headers", Map.of()), Map.of("showTitle", false)));
    }
}
