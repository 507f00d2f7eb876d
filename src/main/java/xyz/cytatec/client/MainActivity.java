/*
 * Bridges a UI's method channels to a VPN service and a secure credential store. VPN commands run
 * in order on one worker thread, and latency probes run on a single-thread executor. A VPN start
 * goes through a status check, a network conflict check, plan parsing, an optional notification
 * prompt and VPN consent, then hands off to a content provider named after the package plus
 * ".vpn-status". The waiting UI callback is kept in pendingCallback until completePending answers
 * it, either directly or through failWithCode. Status reads use the same provider and write the
 * shared VpnStateStore state. Several lifecycle callbacks post events to the worker handler, so
 * those events are ordered with commands.
 */
package xyz.cytatec.client;

import android.Manifest;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.ActivityDeathRecipient;
import unnamed.ActivityResultTask;
import unnamed.ActivityTask;
import unnamed.BaseActivity;
import unnamed.CommandRequest;
import unnamed.ConnectionRequest;
import unnamed.EngineState;
import unnamed.KeyValue;
import unnamed.MapFactory;
import unnamed.NotificationPrompt;
import unnamed.PermissionPrompt;
import unnamed.PlanException;
import unnamed.PlanUtils;
import unnamed.ResultCallback;
import unnamed.SecureCredentialStore;
import unnamed.StatusObserver;
import unnamed.UrlLauncherApi;
import unnamed.VpnBridge;
import unnamed.VpnCommand;
import unnamed.VpnState;
import unnamed.VpnStateParser;
import unnamed.VpnStateRunnable;
import unnamed.VpnStateStore;

public final class MainActivity extends BaseActivity {
    /**
     * onActivityResult and onRequestPermissionsResult match these request codes and ignore results
     * that carry any other code.
     */
    private static final int UI_VPN_PREPARE = 4101;
    private static final int UI_NOTIFICATION_PERMISSION = 4102;

    /**
     * The state field holds the wire name of the shared state at the moment of the call. After
     * failWithCode sets FAILED, for example, a failure reply reports FAILED's wire name.
     */
    public static Map<String, Object> buildResult(boolean success, String code) {
        return MapFactory.mapOf(
                new KeyValue("ok", success),
                new KeyValue("state", VpnStateStore.stateHolder.get().wireName),
                new KeyValue("code", code));
    }
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Started in the constructor and stopped in onDestroy with quitSafely.
     */
    public final HandlerThread workerThread = new HandlerThread("cytatec-vpn-bridge");
    public final Handler workerHandler;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final StatusObserver statusObserver;
    public final ActivityTask pollTask;
    public boolean observerRegistered;
    public VpnBridge vpnBridge;
    public Bundle plan;
    /**
     * Non-null while a start request waits for its answer, and only completePending clears it. It
     * is volatile so that reads on the worker thread and the main thread see the same value.
     */
    public volatile ResultCallback pendingCallback;
    /**
     * Pairs the service process binder (key) with the death recipient linked to it (value), or is
     * null when no link exists.
     */
    public KeyValue deathLink;
    public boolean prompted;
    /**
     * Set first in onDestroy, so work already queued on the worker or the executor can see it and
     * stop.
     */
    public volatile boolean destroyed;
    public int attempts;
    public boolean awaitingPermission;

    /**
     * The thread must be started before getLooper is called, because the worker handler is built
     * from its looper.
     */
    public MainActivity() {
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        statusObserver = new StatusObserver(this, workerHandler, 1);
        pollTask = new ActivityTask(this, 1);
    }

    /**
     * The UI's channels are registered here, so they answer as soon as the activity exists. VPN
     * commands run in order on the worker thread; latency probes run on the executor so a slow
     * probe does not hold up the other commands.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnBridge = new VpnBridge(this);
        registerChannel("cytatec/vpn", (call, callback) -> {
            // A latency payload that is not a list becomes an empty list before the probe runs.
            if ("latency".equals(call.method))
                executor.execute(new VpnCommand(this, call.payload instanceof List<?> list
                        ? list : List.of(), callback));
            else workerHandler.post(new VpnCommand(this, callback, call, 0));
        });
        // One store per activity, captured by the channel lambda. Storage calls go through the
        // same worker handler, so they are serialized with VPN commands.
        SecureCredentialStore store = new SecureCredentialStore(getApplicationContext());
        registerChannel("cytatec/secure_storage",
                (call, callback) -> workerHandler.post(() -> secureStorage(store, call, callback)));
        UrlLauncherApi.setUp(this, new EngineState(getApplicationContext(), this));
    }

    /**
     * Answers {ok: true} with the read value under "value"; a key or value the store refuses
     * gives STORAGE_REJECTED, any other failure STORAGE_FAILED.
     */
    private static void secureStorage(SecureCredentialStore store, CommandRequest call,
            ResultCallback callback) {
        // A payload that is not a map is treated as empty, so every lookup below yields null.
        Map<?, ?> args = call.payload instanceof Map<?, ?> raw ? raw : Map.of();
        Object value = null;
        try {
            switch (call.method) {
                case "write":
                    // A non-string value makes the cast throw ClassCastException, which is not an
                    // IllegalArgumentException, so it ends up as STORAGE_FAILED.
                    store.writeValue((String) args.get("key"), (String) args.get("value"));
                    break;
                case "read":
                    value = store.readValue((String) args.get("key"));
                    break;
                case "remove":
                    store.removeValue((String) args.get("key"));
                    break;
                case "saveCredentials":
                    store.saveCredentials((String) args.get("email"), (String) args.get("password"));
                    break;
                case "loadCredentials":
                    value = store.loadCredentials();
                    break;
                case "clearCredentials":
                    store.clearCredentials();
                    break;
                default:
                    // An unknown method answers null instead of a result map.
                    callback.onResult(null);
                    return;
            }
        } catch (IllegalArgumentException refused) {
            // This catch must come before the general Exception catch, because
            // IllegalArgumentException is a subclass and would otherwise never be reached.
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", false), new KeyValue("code", "STORAGE_REJECTED")));
            return;
        } catch (Exception error) {
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", false), new KeyValue("code", "STORAGE_FAILED")));
            return;
        }
        // Write, remove, save and clear all answer with a null value.
        callback.onResult(MapFactory.mapOf(new KeyValue("ok", true), new KeyValue("value", value)));
    }

    /**
     * Parses the plan against the current time only to check it. Nothing is stored, and
     * schemaVersion is always answered as 1. A parse failure answers the PlanException's code.
     */
    public static void validatePlan(CommandRequest call, ResultCallback callback) {
        Object args = call.payload;
        // The cast is unchecked, so non-string keys are not rejected here.
        Map<String, Object> arguments = args instanceof Map<?, ?> raw
                ? (Map<String, Object>) raw
                : null;
        if (arguments == null) {
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", false),
                    new KeyValue("code", "PLAN_PAYLOAD_INVALID")));
            return;
        }
        try {
            ConnectionRequest request = PlanUtils.parsePlan(arguments, System.currentTimeMillis());
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", true),
                    new KeyValue("schemaVersion", 1),
                    new KeyValue("routingMode", request.routingMode),
                    new KeyValue("mtu", request.mtu)));
        } catch (PlanException error) {
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", false),
                    new KeyValue("code", error.code)));
        }
    }

    public void startVpn(CommandRequest call, ResultCallback callback) {
        Map<String, Object> currentStatus = queryStatus();
        // destroyed is checked after the status read, because that read can take time and the
        // activity may be torn down meanwhile.
        if (!Boolean.TRUE.equals(currentStatus.get("ok")) || destroyed) {
            callback.onResult(buildResult(false, "VPN_STATUS_UNAVAILABLE"));
            return;
        }
        VpnState currentState = VpnStateParser.parse(currentStatus.get("state") instanceof String
                ? (String) currentStatus.get("state")
                : null);
        // Only DISCONNECTED or FAILED may start. queryStatus reports DISCONNECTING when a VPN is
        // still active, so a start is refused in that window as well.
        if (currentState != VpnState.DISCONNECTED && currentState != VpnState.FAILED) {
            callback.onResult(buildResult(false, "OPERATION_IN_PROGRESS"));
            return;
        }
        // This covers the notification prompt, where the state has not changed yet. During the
        // consent prompt, queryStatus already returns REQUESTING_PERMISSION and the state check
        // above refuses the start.
        if (pendingCallback != null) {
            callback.onResult(buildResult(false, "OPERATION_IN_PROGRESS"));
            return;
        }
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities capabilities = active == null ? null : manager.getNetworkCapabilities(active);
        // Any VPN on the active network blocks a start. If prepare returns an intent, another app
        // holds VPN consent and the answer is VPN_CONFLICT.
        if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            if (VpnService.prepare(this) == null) {
                // This app still owns the active VPN, so ask the service to clean it up.
                startService(VpnStateParser.createStopIntent(this));
                callback.onResult(buildResult(false, "VPN_CLEANUP_IN_PROGRESS"));
            } else callback.onResult(buildResult(false, "VPN_CONFLICT"));
            return;
        }
        Object args = call.payload;
        Map<String, Object> arguments = args instanceof Map<?, ?> raw
                ? (Map<String, Object>) raw
                : null;
        // Debuggable builds may start without a plan, which launchService turns into a synthetic
        // test start. Other builds answer PLAN_REQUIRED.
        boolean development = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        if (arguments == null && !development) {
            callback.onResult(buildResult(false, "PLAN_REQUIRED"));
            return;
        }
        try {
            if (arguments == null) plan = null;
            else plan = PlanUtils.parsePlan(arguments, System.currentTimeMillis()).toBundle();
        } catch (PlanException error) {
            callback.onResult(buildResult(false, error.code));
            return;
        }
        // From this point the caller is answered only through completePending.
        pendingCallback = callback;
        // When notifications are not granted and the preference flag is unset, a prompt is posted
        // to the main thread and the method returns without asking for VPN consent.
        if (needsNotification()
                && !getPreferences(Context.MODE_PRIVATE).getBoolean("notification_prompted_v1", false)) {
            NotificationPrompt request = new NotificationPrompt(this);
            // The volatile field is copied once, so the null check and the post use the same
            // callback.
            ResultCallback pending = pendingCallback;
            if (pending != null)
                mainHandler.post(new VpnCommand(this, pending, request, 2));
            return;
        }
        requestVpnPermission();
    }

    /**
     * The notification permission is checked only from API 33 on. On older versions this is always
     * false.
     */
    private boolean needsNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Allowed only while CONNECTED. The plan is staged with the provider, and on success the
     * shared state becomes RECOVERING.
     */
    public void reloadPlan(CommandRequest call, ResultCallback callback) {
        Map<String, Object> currentStatus = queryStatus();
        if (!Boolean.TRUE.equals(currentStatus.get("ok")) || destroyed) {
            callback.onResult(buildResult(false, "VPN_STATUS_UNAVAILABLE"));
            return;
        }
        VpnState currentState = VpnStateParser.parse(currentStatus.get("state") instanceof String
                ? (String) currentStatus.get("state")
                : null);
        if (currentState != VpnState.CONNECTED) {
            callback.onResult(buildResult(false, "VPN_NOT_CONNECTED"));
            return;
        }
        Object args = call.payload;
        Map<String, Object> arguments = args instanceof Map<?, ?> raw
                ? (Map<String, Object>) raw
                : null;
        if (arguments == null) {
            callback.onResult(buildResult(false, "PLAN_REQUIRED"));
            return;
        }
        try {
            ConnectionRequest request = PlanUtils.parsePlan(arguments, System.currentTimeMillis());
            Bundle reply = callStatusProvider("stageReload", request.toBundle());
            // A null reply, meaning no provider or a RemoteException, falls back to
            // PLAN_HANDOFF_FAILED when there is no code.
            if (reply == null || !reply.getBoolean("ok")) {
                String code = reply == null ? null : reply.getString("code");
                callback.onResult(buildResult(false, code == null ? "PLAN_HANDOFF_FAILED" : code));
                return;
            }
            VpnStateStore.stateHolder.set(VpnState.RECOVERING);
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", true),
                    new KeyValue("state", "recovering"),
                    new KeyValue("code", "RELOAD_REQUESTED")));
        } catch (PlanException error) {
            // A parse failure happens before anything is staged, so no abort is needed.
            callback.onResult(buildResult(false, error.code));
        } catch (RuntimeException error) {
            // Abort the staged reload and fall back to the connected state.
            try {
                callStatusProvider("abortReload", null);
            } catch (RuntimeException ignored) {
                // The abort is best effort. The reply below must still be sent.
            }
            // Restores the state read at entry, which the check above guarantees was CONNECTED.
            VpnStateStore.stateHolder.set(currentState);
            callback.onResult(MapFactory.mapOf(
                    new KeyValue("ok", false),
                    new KeyValue("state", "connected"),
                    new KeyValue("code", "SERVICE_START_FAILED")));
        }
    }

    /**
     * An unstable client raises errors when the provider process dies instead of taking this
     * process down with it. Try-with-resources closes the client, and a null client is skipped. A
     * RemoteException gives null, while other runtime exceptions reach the callers, each of which
     * catches RuntimeException.
     */
    public Bundle callStatusProvider(String method, Bundle arguments) {
        try (ContentProviderClient client = getContentResolver()
                .acquireUnstableContentProviderClient(
                        Uri.parse("content://" + getPackageName() + ".vpn-status"))) {
            return client == null ? null : client.call(method, null, arguments);
        } catch (RemoteException e) {
            return null;
        }
    }

    /**
     * Removes any queued pollTask and resets the prompt flags before answering. The field is
     * cleared before the callback runs, so the same caller cannot be answered twice and a new
     * start can begin.
     */
    public void completePending(Map<String, Object> result) {
        workerHandler.removeCallbacks(pollTask);
        attempts = 0;
        awaitingPermission = false;
        prompted = false;
        ResultCallback callback = pendingCallback;
        pendingCallback = null;
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != UI_VPN_PREPARE) {
            return;
        }
        ActivityResultTask event = new ActivityResultTask(this, resultCode, 0);
        // The result is handled on the worker so it stays in order with queued VPN commands.
        workerHandler.post(event);
    }

    @Override
    public final void onDestroy() {
        // Set before the teardown below, so queued work checking it stops early.
        destroyed = true;
        // shutdown refuses new probes, but already queued ones still run.
        executor.shutdown();
        if (observerRegistered) {
            getContentResolver().unregisterContentObserver(statusObserver);
            observerRegistered = false;
        }
        workerHandler.removeCallbacks(pollTask);
        // quitSafely still delivers messages that are already due, so this final task runs.
        // Delayed messages that are not yet due, such as the 200 ms retry in queryStatus, are
        // dropped.
        workerHandler.post(new ActivityTask(this, 3));
        workerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        ActivityTask event = new ActivityTask(this, 0);
        workerHandler.post(event);
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != UI_NOTIFICATION_PERMISSION) return;
        ActivityTask event = new ActivityTask(this, 2);
        workerHandler.post(event);
    }

    @Override
    public final void onResume() {
        super.onResume();
        ActivityTask event = new ActivityTask(this, 4);
        workerHandler.post(event);
    }

    /**
     * Does nothing without a waiting caller. A null prepare intent means consent is already
     * granted, so the service is launched at once.
     */
    public void requestVpnPermission() {
        if (pendingCallback == null) return;
        Intent permissionIntent;
        try {
            permissionIntent = VpnService.prepare(this);
        } catch (RuntimeException error) {
            // prepare throwing is treated like a failed start.
            failWithCode("SERVICE_START_FAILED");
            return;
        }
        if (permissionIntent == null) {
            launchService();
            return;
        }
        // While this state is set and a caller waits, queryStatus answers from local state without
        // asking the provider.
        VpnStateStore.stateHolder.set(VpnState.REQUESTING_PERMISSION);
        awaitingPermission = true;
        prompted = false;
        PermissionPrompt prompt = new PermissionPrompt(this, permissionIntent);
        ResultCallback pending = pendingCallback;
        if (pending != null)
            mainHandler.post(new VpnCommand(this, pending, prompt, 2));
    }

    /**
     * Drops the plan and records the code in lastCode for later status replies. FAILED is set
     * before completePending, so buildResult reports it in the reply.
     */
    public void failWithCode(String code) {
        plan = null;
        VpnStateStore.lastCode = code;
        VpnStateStore.stateHolder.set(VpnState.FAILED);
        completePending(buildResult(false, code));
    }

    public void launchService() {
        // Checked again because this can run after a prompt, when the activity may be gone or the
        // caller already answered.
        if (destroyed || pendingCallback == null) return;
        try {
            VpnStateStore.stateHolder.set(VpnState.CONNECTING);
            boolean synthetic = plan == null
                    && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            // A non-debuggable build without a plan throws here, and the catch below turns that
            // into SERVICE_START_FAILED.
            if (plan == null && !synthetic)
                throw new IllegalStateException("Validated plan missing");

            Bundle started;
            if (plan != null) {
                // Success means the provider accepted the plan and answered ok.
                started = callStatusProvider("startPlan", plan);
            } else {
                // The synthetic path clears any recorded failure, then starts the service directly
                // and counts the start as accepted at once.
                callStatusProvider("clearFailure", null);
                Intent intent = new Intent(this, CytatecVpnService.class)
                        .setAction("xyz.cytatec.client.action.CONNECT")
                        .putExtra("synthetic_test", true);
                startForegroundService(intent);
                started = new Bundle();
                started.putBoolean("ok", true);
            }
            if (started != null && started.getBoolean("ok")) {
                // The plan has been handed off, so it is no longer kept here.
                plan = null;
                completePending(buildResult(true, "START_REQUESTED"));
            } else {
                String code = started == null ? null : started.getString("code");
                failWithCode(code == null ? "PLAN_HANDOFF_FAILED" : code);
            }
        } catch (RuntimeException error) {
            try {
                // Asks the provider to drop any plan it may already have taken.
                callStatusProvider("clearPlan", null);
            } catch (RuntimeException ignored) {
                // Cleanup is best effort.
            }
            failWithCode("SERVICE_START_FAILED");
        }
    }

    public Map<String, Object> queryStatus() {
        VpnState currentState = VpnStateStore.stateHolder.get();
        // During the consent prompt the provider is not asked, and the local state with the last
        // recorded code is returned.
        if (currentState == VpnState.REQUESTING_PERMISSION && pendingCallback != null)
            return MapFactory.mapOf(
                    new KeyValue("ok", true),
                    new KeyValue("state", currentState.wireName),
                    new KeyValue("code", VpnStateStore.lastCode));
        try {
            Bundle snapshot = callStatusProvider("status", null);
            if (snapshot == null) return buildResult(false, "VPN_STATUS_UNAVAILABLE");
            VpnState state = VpnStateParser.parse(snapshot.getString("state"));
            // An unknown state string counts as unavailable.
            if (state == null) return buildResult(false, "VPN_STATUS_UNAVAILABLE");
            // Watch the service process only while it is connecting, connected, recovering or
            // disconnecting.
            if (state == VpnState.CONNECTING || state == VpnState.CONNECTED
                    || state == VpnState.RECOVERING || state == VpnState.DISCONNECTING) {
                IBinder token = snapshot.getBinder("processToken");
                if (token != null) {
                    IBinder currentToken = deathLink == null ? null
                            : (IBinder) deathLink.key;
                    // Binders are compared by identity, so the same process token is linked only
                    // once.
                    if (currentToken != token) {
                        unlinkDeathRecipient();
                        ActivityDeathRecipient recipient = new ActivityDeathRecipient(this, token);
                        deathLink = new KeyValue(token, recipient);
                        try {
                            // If the process is already dead, linkToDeath throws RemoteException
                            // and a follow-up runnable is posted 200 ms later.
                            token.linkToDeath(recipient, 0);
                        } catch (RemoteException ignored) {
                            workerHandler.postDelayed(
                                    new VpnStateRunnable(this, token, 2, 2), 200L);
                        }
                    }
                }
            } else {
                // In any other state, such as FAILED or DISCONNECTED, the process is not watched.
                unlinkDeathRecipient();
            }
            if (state == VpnState.DISCONNECTED) {
                // A provider report of DISCONNECTED becomes DISCONNECTING when this app still
                // holds VPN consent and the active network carries a VPN. startVpn then refuses
                // with OPERATION_IN_PROGRESS.
                boolean activeVpn = VpnService.prepare(this) == null;
                if (activeVpn) {
                    ConnectivityManager manager = getSystemService(ConnectivityManager.class);
                    Network active = manager.getActiveNetwork();
                    NetworkCapabilities capabilities = active == null ? null
                            : manager.getNetworkCapabilities(active);
                    activeVpn = capabilities != null
                            && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                }
                if (activeVpn) state = VpnState.DISCONNECTING;
            }
            boolean debugBuild =
                    (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            Map<String, Object> reply = new LinkedHashMap<>(MapFactory.mapCapacity(6));
            reply.put("ok", true);
            reply.put("state", state.wireName);
            reply.put("code", snapshot.getString("code"));
            reply.put("diagnosticPhase", snapshot.getString("diagnosticPhase"));
            // coreRunning is null when the key is absent, which keeps "unknown" apart from false.
            // tunnelCreated and the debug counters fall back to false and 0.
            reply.put("coreRunning", snapshot.containsKey("coreRunning")
                    ? snapshot.getBoolean("coreRunning") : null);
            reply.put("tunnelCreated", snapshot.getBoolean("tunnelCreated"));
            if (debugBuild) {
                reply.put("debugPhase", snapshot.getString("debugPhase"));
                reply.put("debugReloadCount", snapshot.getInt("debugReloadCount"));
                reply.put("debugTunEstablishmentCount",
                        snapshot.getInt(
                                "debugTunEstablishmentCount"));
            }
            // The shared state is updated only after a complete read.
            VpnStateStore.stateHolder.set(state);
            return reply;
        } catch (RuntimeException ignored) {
            // Any failure while reading the status reports it as unavailable.
        }
        // Reached only when a runtime exception interrupted the read.
        return buildResult(false, "VPN_STATUS_UNAVAILABLE");
    }

    public void unlinkDeathRecipient() {
        KeyValue link = deathLink;
        if (link == null) return;
        IBinder token = (IBinder) link.key;
        IBinder.DeathRecipient recipient = (IBinder.DeathRecipient) link.value;
        // The field is cleared before unlinking, so a failed unlink never leaves a stale link
        // behind.
        deathLink = null;
        try {
            // unlinkToDeath throws NoSuchElementException when the recipient is not registered,
            // for example after linkToDeath failed.
            token.unlinkToDeath(recipient, 0);
        } catch (NoSuchElementException ignored) {
            // The recipient was not linked.
        }
    }
}
