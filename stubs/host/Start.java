// Stand-in for the device and the Flutter UI: runs MainActivity under Robolectric, the UI's calls one a line.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.BaseActivity;
import xyz.cytatec.client.CytatecVpnService;
import xyz.cytatec.client.MainActivity;

/**
 * Stand-in for the device and the Flutter UI around MainActivity: the start of the app. Robolectric
 * is the device; this class launches MainActivity in it and plays the UI's part. It reads one call
 * a line, "channel method {json}" (or "channel [json]" for a message channel), from the file named
 * by its argument or from standard input, delivers it through BaseActivity.deliver and prints
 * "reply ..." for each answer and "push ..." for each update the app sends to the UI. The next
 * line is taken once the reply came or a prompt is showing. A prompt the app shows is printed as
 * "prompt vpn" or "prompt notification"; the user's answer is a line "prompt vpn allow|deny" or
 * "prompt notification allow|deny"; a line "sleep MS" waits that long before the next one (the
 * user's pace). As the device it also runs the services the app starts and puts the device
 * online, with the VPN's probe hosts pointed at a listener on 127.0.0.1:8443 (also a node the
 * core can reach). It prints each notification the app posts, changes or removes, and a line
 * "tap LABEL" sends that notification action's intent; "network lost" and "network back" take the
 * Wi-Fi away and bring it back, telling the app's network callbacks. It launches the app's own
 * screens that the app starts and prints their opening and closing, prints the other apps'
 * screens it opens (the device has a browser for http and https), and fails a launch that no app
 * handles. With the option --debuggable the app runs as a debuggable build.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** MainActivity's request code for the VPN consent (UI_VPN_PREPARE). */
    private static final int CONSENT_REQUEST = 4101;

    private static ServiceController<CytatecVpnService> service;
    private static int startId;

    public static void main(String[] args) {
        List<String> options = new ArrayList<>(Arrays.asList(args));
        if (options.remove("--debuggable")) System.setProperty("start.debuggable", "true");
        if (!options.isEmpty()) System.setProperty("start.input", options.get(0));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        Application application = RuntimeEnvironment.getApplication();
        // Installing the debug build makes the application debuggable.
        if (Boolean.getBoolean("start.debuggable")) application.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        connectNetwork(8443);
        installApps(application);
        BaseActivity.uiListener = (channel, method, arguments) -> print("push " + channel + " " + method + " " + toJson(arguments));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        NotificationManager notifications = application.getSystemService(NotificationManager.class);
        Map<Integer, String> shownNotifications = new LinkedHashMap<>();
        List<ActivityController<? extends Activity>> screens = new ArrayList<>();
        LinkedBlockingQueue<String> lines = readLines(System.getProperty("start.input"));
        AtomicInteger outstanding = new AtomicInteger();
        ShadowActivity.IntentForResult permissions = null;
        Intent consent = null;
        long quietSince = System.nanoTime();
        long idleUntil = 0;
        int pushes = 0;
        while (true) {
            boolean ready = (outstanding.get() == 0 || consent != null || permissions != null)
                    && System.nanoTime() >= idleUntil;
            String line = ready ? lines.poll(10, TimeUnit.MILLISECONDS) : null;
            if (!ready) Thread.sleep(10);
            if ("\u0000".equals(line)) {
                // End of input: finish once nothing is awaited and the app has been quiet for 3 s.
                lines.add(line);
                if (outstanding.get() == 0 && System.nanoTime() - quietSince > 3_000_000_000L) return;
                Thread.sleep(10);
            } else if (line != null && !line.isBlank() && !line.startsWith("#")) {
                String[] parts = line.trim().split("\\s+", 3);
                if (parts[0].equals("sleep")) {
                    // The user waits before the next call; the device's time goes on.
                    idleUntil = System.nanoTime() + Long.parseLong(parts[1]) * 1_000_000L;
                } else if (parts[0].equals("tap")) {
                    tap(notifications, line.trim().substring(3).trim());
                } else if (parts[0].equals("network") && parts.length == 2) {
                    network(parts[1].equals("back"));
                } else if (parts[0].equals("prompt") && parts.length == 3) {
                    boolean allow = parts[2].equals("allow");
                    if (parts[1].equals("vpn") && consent != null) {
                        // The system remembers the consent, so prepare no longer asks.
                        if (allow) ShadowVpnService.setPrepareResult(null);
                        shadow.receiveResult(consent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                        consent = null;
                    } else if (parts[1].equals("notification") && permissions != null) {
                        String[] names = permissions.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                        if (allow) shadowOf(activity.getApplication()).grantPermissions(names);
                        int[] results = new int[names.length];
                        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                        activity.onRequestPermissionsResult(permissions.requestCode, names, results);
                        permissions = null;
                    }
                } else {
                    String channel = parts[0];
                    String rest = line.trim().substring(channel.length()).trim();
                    String method = rest.startsWith("[") || rest.startsWith("{") || rest.isEmpty() ? null : parts[1];
                    String json = method == null ? rest : rest.substring(method.length()).trim();
                    Object arguments = json.isEmpty() ? null : fromJson(new JSONTokener(json).nextValue());
                    String name = channel + (method == null ? "" : " " + method);
                    outstanding.incrementAndGet();
                    boolean known = activity.deliver(channel, method, arguments, result -> {
                        print("reply " + name + " " + toJson(result));
                        outstanding.decrementAndGet();
                    });
                    if (!known) {
                        print("reply " + name + " no such channel");
                        outstanding.decrementAndGet();
                    }
                }
            }
            pump(10);
            // The screens the app started: the system's prompts, the app's own screens, other apps.
            for (ShadowActivity.IntentForResult shown; (shown = shadow.getNextStartedActivityForResult()) != null; ) {
                ComponentName component = shown.intent.resolveActivity(application.getPackageManager());
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shown.intent.getAction())) {
                    permissions = shown;
                    print("prompt notification");
                } else if (shown.requestCode == CONSENT_REQUEST) {
                    consent = shown.intent;
                    print("prompt vpn");
                } else if (component.getPackageName().equals(application.getPackageName())) {
                    screens.add(Robolectric.buildActivity(Class.forName(component.getClassName())
                            .asSubclass(Activity.class), shown.intent).setup());
                    print("screen open " + component.getClassName() + " " + shown.intent.getStringExtra("url"));
                } else {
                    print("opened " + component.getPackageName() + " " + shown.intent.getDataString());
                }
            }
            for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> screen = it.next();
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                    it.remove();
                    print("screen closed " + screen.get().getClass().getName());
                }
            }
            // Each notification as the device shows it: its text and its action labels.
            Map<Integer, String> posted = new LinkedHashMap<>();
            for (StatusBarNotification notification : notifications.getActiveNotifications()) {
                posted.put(notification.getId(), describe(notification.getNotification()));
            }
            for (Map.Entry<Integer, String> entry : posted.entrySet()) {
                if (!entry.getValue().equals(shownNotifications.get(entry.getKey()))) {
                    print("notification " + entry.getKey() + " " + entry.getValue());
                }
            }
            for (Integer id : shownNotifications.keySet()) {
                if (!posted.containsKey(id)) print("notification " + id + " removed");
            }
            shownNotifications = posted;
            if (pushes != printed) {
                pushes = printed;
                quietSince = System.nanoTime();
            }
        }
    }

    private static Notification.Action[] actions(Notification notification) {
        return notification.actions == null ? new Notification.Action[0] : notification.actions;
    }

    private static String describe(Notification notification) {
        StringBuilder text = new StringBuilder(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        for (Notification.Action action : actions(notification)) {
            text.append(" [").append(action.title).append(']');
        }
        return text.toString();
    }

    /** The user taps a notification's action: its intent is sent as the tap sends it. */
    private static void tap(NotificationManager notifications, String label) throws Exception {
        for (StatusBarNotification notification : notifications.getActiveNotifications()) {
            for (Notification.Action action : actions(notification.getNotification())) {
                if (label.equals(String.valueOf(action.title))) {
                    action.actionIntent.send();
                    return;
                }
            }
        }
        print("tap " + label + " no such action");
    }

    /**
     * The other apps of the device: a browser that views http and https, and the system's
     * permission and VPN consent dialogs. A launch that no app handles fails, as on a device.
     */
    private static void installApps(Application application) {
        ShadowPackageManager packages = shadowOf(application.getPackageManager());
        ComponentName browser = new ComponentName("device.browser", "device.browser.Browser");
        packages.addActivityIfNotPresent(browser);
        for (String scheme : new String[]{"http", "https"}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addCategory(Intent.CATEGORY_BROWSABLE);
            filter.addDataScheme(scheme);
            packages.addIntentFilterForActivity(browser, filter);
        }
        String controller = application.getPackageManager().getPermissionControllerPackageName();
        ComponentName permissions = new ComponentName(controller, controller + ".GrantPermissions");
        packages.addActivityIfNotPresent(permissions);
        IntentFilter request = new IntentFilter(PackageManager.ACTION_REQUEST_PERMISSIONS);
        request.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(permissions, request);
        ComponentName dialog = new ComponentName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
        packages.addActivityIfNotPresent(dialog);
        ShadowVpnService.setPrepareResult(new Intent().setComponent(dialog));
        shadowOf(application).checkActivities(true);
    }

    private static int printed;

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
        printed++;
    }

    /**
     * Lets the device's time pass: the main thread runs what is due, and the services that the
     * app started since are run as the system would.
     */
    public static void pump(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runStartedServices();
    }

    /**
     * The system's part for services: the first start creates the service, every start delivers
     * its intent, and a service that stopped itself is destroyed.
     */
    public static void runStartedServices() {
        Application application = RuntimeEnvironment.getApplication();
        // A service of an earlier app run (an earlier test) is gone with its application.
        if (service != null && service.get().getApplication() != application) service = null;
        while (true) {
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            Intent intent = shadowOf(application).getNextStartedService();
            if (intent == null) return;
            if (service == null) service = Robolectric.buildService(CytatecVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The network's part: the device is online on Wi-Fi (its active network has internet), and
     * the VPN's probe hosts point at a listener on this machine (port 0: any free one), which
     * also serves as a node the core can reach; the synthetic test address points at the
     * tunnel's entry. Returns the listener's port.
     */
    public static int connectNetwork(int port) throws Exception {
        setWifi(true);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try (Socket ignored = server.accept()) {
                    // A completed handshake is all a probe asks for.
                } catch (Exception e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        for (String host : new String[]{"1.1.1.1", "8.8.8.8", "cloudflare-dns.com", "dns.google"}) {
            System.setProperty("cytatec.probe." + host, "127.0.0.1:" + server.getLocalPort());
        }
        // The device routes the synthetic test address into the tunnel, whose entry the core
        // opens at a free loopback port.
        String entry;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            entry = "127.0.0.1:" + free.getLocalPort();
        }
        System.setProperty("libxray.tun.entry", entry);
        System.setProperty("cytatec.probe.192.0.2.1", entry);
        return server.getLocalPort();
    }

    /** Wi-Fi, the device's active network, is usable (it has internet) or not; returns its usable capabilities. */
    public static NetworkCapabilities setWifi(boolean usable) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), usable ? capabilities : null);
        return capabilities;
    }

    /** The Wi-Fi stops or starts being usable, and the app's network callbacks are told. */
    private static void network(boolean back) {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        Network wifi = manager.getActiveNetwork();
        NetworkCapabilities capabilities = setWifi(back);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            if (back) {
                callback.onAvailable(wifi);
                callback.onCapabilitiesChanged(wifi, capabilities);
            } else {
                callback.onLost(wifi);
            }
        }
    }

    private static LinkedBlockingQueue<String> readLines(String path) {
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(path == null
                    ? new InputStreamReader(System.in) : new FileReader(path))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception e) {
                System.err.println(e);
            }
            lines.add("\u0000");
        });
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    /** JSON as the UI's codec hands it over: objects become maps, arrays lists. */
    public static Object fromJson(Object value) throws Exception {
        if (value instanceof JSONObject object) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray array) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    private static String toJson(Object value) {
        return String.valueOf(JSONObject.wrap(value));
    }
}
