/*
 * Runnable that does one of four jobs chosen by kind, and casts target, callback and argument to
 * suit that job. Kind 0 runs a named command on a MainActivity to connect, reload, report status,
 * validate a plan or stop the VPN, and answers through a ResultCallback. Kind 1 measures latency
 * for up to three config strings through libXray's pingBatch and posts one delay per config to the
 * main handler. Kind 2 runs an Action only while its callback still owns the activity's pending
 * slot. The default kind sends a CoreController listener a message only if it can switch a shared
 * AtomicBoolean from true to false.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.Charsets;

import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONObject;

import xyz.cytatec.client.MainActivity;

public final class VpnCommand implements Runnable {
    /**
     * Chooses the branch in run. The three-argument constructor always sets it to 1, the latency
     * probe.
     */
    public final int kind;
    /**
     * These three fields are untyped and are cast in run according to kind, so they must hold the
     * types that branch expects or run throws ClassCastException.
     */
    public final Object target;
    public final Object callback;
    public final Object argument;

    public VpnCommand(MainActivity mainActivity, List list, ResultCallback resultCallback) {
        this.kind = 1;
        this.target = mainActivity;
        this.argument = list;
        this.callback = resultCallback;
    }

    /**
     * Unlike the other constructor, this one takes target, callback and argument in that order,
     * with kind last.
     */
    public VpnCommand(Object target, Object callback, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.target;
                ResultCallback resultCallback = (ResultCallback) this.callback;
                CommandRequest commandRequest = (CommandRequest) this.argument;
                // A destroyed activity answers CANCELLED without running the command.
                if (mainActivity.destroyed) {
                    resultCallback.onResult(MainActivity.buildResult(false, "CANCELLED"));
                    return;
                }
                try {
                    String method = commandRequest.method;
                    // cancel and disconnect break out into the shared stop path below. Every other
                    // known method returns from inside the switch, and an unknown name gets a null
                    // result.
                    switch (method) {
                        case "cancel":
                            break;
                        case "reload":
                            mainActivity.reloadPlan(commandRequest, resultCallback);
                            return;
                        case "status":
                            resultCallback.onResult(mainActivity.queryStatus());
                            return;
                        case "validateConnectionPlan":
                            MainActivity.validatePlan(commandRequest, resultCallback);
                            return;
                        case "disconnect":
                            break;
                        case "connect":
                            mainActivity.startVpn(commandRequest, resultCallback);
                            return;
                        default:
                            resultCallback.onResult(null);
                            return;
                    }
                    // A request still waiting on its callback is dropped first: the plan is
                    // cleared and that waiting caller gets CANCELLED before the stop is sent.
                    if (mainActivity.pendingCallback != null) {
                        mainActivity.plan = null;
                        mainActivity.completePending(MainActivity.buildResult(false, "CANCELLED"));
                    }
                    // The shared state is marked DISCONNECTING before the stop intent is sent.
                    VpnStateStore.stateHolder.set(VpnState.DISCONNECTING);
                    try {
                        mainActivity.callStatusProvider("clearPlan", null);
                    } catch (RuntimeException ignored) {
                        // clearing the plan is best effort, the stop request is sent anyway
                    }
                    mainActivity.startService(VpnStateParser.createStopIntent(mainActivity));
                    // This answer only confirms that a stop was requested, not that the VPN has
                    // stopped.
                    resultCallback.onResult(MainActivity.buildResult(true, "STOP_REQUESTED"));
                } catch (RuntimeException e) {
                    // If this caller owns the pending slot, the failure goes through failWithCode.
                    // Otherwise the caller gets VPN_COMMAND_FAILED directly.
                    if (mainActivity.pendingCallback == resultCallback) {
                        mainActivity.failWithCode("SERVICE_START_FAILED");
                    } else {
                        resultCallback.onResult(MainActivity.buildResult(false, "VPN_COMMAND_FAILED"));
                    }
                }
                return;
            }
            case 1: {
                MainActivity mainActivity = (MainActivity) this.target;
                List list = (List) this.argument;
                ResultCallback resultCallback = (ResultCallback) this.callback;
                Context applicationContext = mainActivity.getApplicationContext();
                ArrayList<Integer> delays;
                // at most three configs of limited size are probed in one batch
                boolean acceptable = !list.isEmpty() && list.size() <= 3;
                if (acceptable) {
                    for (Object config : list) {
                        // A single config longer than 32768 characters rejects the whole batch,
                        // which then gets all-null delays.
                        if (((String) config).length() > 32768) {
                            acceptable = false;
                            break;
                        }
                    }
                }
                if (acceptable) {
                    // Each config goes into its own temp file under the cache's latency-probe
                    // directory, because the pingBatch request refers to configs by path.
                    File probeDir = new File(applicationContext.getCacheDir(), "latency-probe");
                    ArrayList<File> tempFiles = new ArrayList<>();
                    try {
                        // If the directory is missing and cannot be created, every delay is null.
                        if (!probeDir.exists() && !probeDir.mkdirs()) {
                            delays = new ArrayList<>(list.size());
                            for (int index = 0; index < list.size(); index++) {
                                delays.add(null);
                            }
                        } else {
                            JSONArray configArray = new JSONArray();
                            for (String config : (List<String>) list) {
                                File tempFile = File.createTempFile("node-", ".json", probeDir);
                                tempFiles.add(tempFile);
                                CollectionUtils.writeText(tempFile, config, Charsets.UTF_8);
                                // Each entry names the file path and the outbound tag proxy.
                                configArray.put(new JSONObject().put("configPath", tempFile.getAbsolutePath())
                                        .put("outboundTag", "proxy"));
                            }
                            Object[] invokeArgs = new Object[1];
                            // The request sets apiVersion 1 and asks pingBatch to probe each
                            // config against the generate_204 URL with a timeout value of 6.
                            JSONObject request = new JSONObject().put("apiVersion", 1)
                                    .put("method", "pingBatch")
                                    .put("payload",
                                            new JSONObject().put("configs", configArray).put("timeout", 6)
                                                    .put("url", "https://cp.cloudflare.com/generate_204"));
                            // LibXray.invoke is found by reflection. A missing method or a failing
                            // call throws into the catch below, which gives all-null delays.
                            Method invokeMethod = LibXray.class.getMethod("invoke", String.class);
                            invokeArgs[0] = request.toString();
                            Object response = invokeMethod.invoke(null, invokeArgs);
                            // A response that is not a String counts as failure.
                            String responseText = response instanceof String ? (String) response : null;
                            if (responseText == null) {
                                delays = new ArrayList<>(list.size());
                                for (int index = 0; index < list.size(); index++) {
                                    delays.add(null);
                                }
                            } else {
                                JSONObject parsed = new JSONObject(responseText);
                                // A response without success true gives all-null delays.
                                if (!parsed.optBoolean("success")) {
                                    delays = new ArrayList<>(list.size());
                                    for (int index = 0; index < list.size(); index++) {
                                        delays.add(null);
                                    }
                                } else {
                                    JSONObject data = parsed.optJSONObject("data");
                                    JSONArray results = data != null ? data.optJSONArray("results") : null;
                                    // Results are used only when their count equals the number of
                                    // configs, so each delay lines up by index with its config.
                                    if (results != null && results.length() == list.size()) {
                                        delays = new ArrayList<>(list.size());
                                        for (int index = 0; index < list.size(); index++) {
                                            JSONObject entry = results.optJSONObject(index);
                                            long delay = 0L;
                                            if (entry != null) {
                                                delay = entry.optLong("delay", 0L);
                                            }
                                            // A delay counts only if its entry reports success and
                                            // the value is in 1..9999, which also keeps the int
                                            // cast exact. For example, delay 250 gives 250, while
                                            // 0, 10000 or a failed entry gives null.
                                            delays.add(entry != null && entry.optBoolean("success")
                                                    && 1L <= delay && delay < 10000L ? Integer.valueOf((int) delay)
                                                    : null);
                                        }
                                    } else {
                                        delays = new ArrayList<>(list.size());
                                        for (int index = 0; index < list.size(); index++) {
                                            delays.add(null);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        delays = new ArrayList<>(list.size());
                        for (int index = 0; index < list.size(); index++) {
                            delays.add(null);
                        }
                    } finally {
                        // Temp files are deleted on every path, even after an exception. The probe
                        // directory itself is kept.
                        for (File tempFile : tempFiles) {
                            tempFile.delete();
                        }
                    }
                } else {
                    delays = new ArrayList<>(list.size());
                    for (int index = 0; index < list.size(); index++) {
                        delays.add(null);
                    }
                }
                // On every path delays has exactly one entry per input config, null where no
                // usable delay was found. It is posted to the main handler, so the callback runs
                // on that handler's thread and not on this one.
                mainActivity.mainHandler.post(new CallbackTask(1, resultCallback, delays));
                return;
            }
            case 2: {
                MainActivity mainActivity = (MainActivity) this.target;
                ResultCallback resultCallback = (ResultCallback) this.callback;
                Action action = (Action) this.argument;
                // The action is skipped if the activity is destroyed or a different callback now
                // owns the pending slot, so a stale step cannot act on a newer request.
                if (mainActivity.destroyed || mainActivity.pendingCallback != resultCallback) {
                    return;
                }
                try {
                    action.perform();
                } catch (RuntimeException e) {
                    // A failing action is not reported here. It is handed to the worker handler as
                    // a kind 2 CallbackTask carrying the activity and the callback.
                    mainActivity.workerHandler.post(new CallbackTask(2, mainActivity, resultCallback));
                }
                return;
            }
            default: {
                AtomicBoolean atomicBoolean = (AtomicBoolean) this.target;
                CoreController watchdog = (CoreController) this.callback;
                String message = (String) this.argument;
                // Only the first run that finds the flag true delivers the message. Later runs
                // that share the flag do nothing until something sets it back to true.
                if (atomicBoolean.compareAndSet(true, false)) {
                    watchdog.listener.onEvent(message);
                }
                return;
            }
        }
    }
}
