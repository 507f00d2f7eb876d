// Stand-in for the device and the Flutter UI: runs MainActivity under Robolectric, the UI's calls one a line.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;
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
 * core can reach).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static ServiceController<CytatecVpnService> service;
    private static int startId;

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("start.input", args[0]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        connectNetwork(8443);
        BaseActivity.uiListener = (channel, method, arguments) -> print("push " + channel + " " + method + " " + toJson(arguments));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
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
            ShadowActivity.IntentForResult shown = shadow.getNextStartedActivityForResult();
            if (shown != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(shown.intent.getAction())) {
                permissions = shown;
                print("prompt notification");
            } else if (shown != null) {
                consent = shown.intent;
                print("prompt vpn");
            }
            if (pushes != printed) {
                pushes = printed;
                quietSince = System.nanoTime();
            }
        }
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
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (service == null) service = Robolectric.buildService(CytatecVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /**
     * The network's part: the device is online on Wi-Fi (its active network has internet), and
     * the VPN's probe hosts point at a listener on this machine (port 0: any free one), which
     * also serves as a node the core can reach. Returns the listener's port.
     */
    public static int connectNetwork(int port) throws Exception {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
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
        return server.getLocalPort();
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
