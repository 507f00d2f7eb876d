/*
 * Drives an Xray core library through reflection. Each request is JSON with apiVersion 1, a method
 * and a payload, sent to LibXray.invoke, and each reply is parsed as JSON. Start and stop run
 * under one static lock, and runningController records that this class started the core. startXray
 * checks its inputs and the core's compatibility, refuses to start when the core already runs,
 * registers a dialer proxy, sets DNS if given, runs a config and confirms the running state. Any
 * failure after that leads to stopXrayInternal, and outcomes come back as StopResult codes.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import libXray.DialerController;
import libXray.LibXray;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class XrayController {

    /**
     * Guards runningController, the protector and each start or stop sequence; every caller of
     * stopXrayInternal in this class holds it.
     */
    public static final Object lock = new Object();
    /**
     * Shared holder whose protector is set by createDialerController and cleared by
     * stopXrayInternal.
     */
    public static final ProtectorHolder dialerHolder = new ProtectorHolder();
    /**
     * Non-null from a start that got past the state check until the next stop. While it is null,
     * isXrayRunning and stopXrayInternal do not contact the core.
     */
    public static Object runningController;
    /**
     * Built and registered on the first createDialerController call, then returned by every later
     * call.
     */
    public static Object dialerControllerProxy;
    /**
     * Caches the compatibility probe result, which is computed on the first getValue call and kept
     * from then on.
     */
    public static final SynchronizedLazy coreLazy = new SynchronizedLazy(new ProbeInitializer(0));

    /**
     * Looks up the static invoke(String) method on LibXray and passes it the serialized request. A
     * reply that is not a String goes to Preconditions.fail, and a JSONException is rethrown
     * unchecked.
     */
    public static JSONObject invokeCore(String method, JSONObject payload) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        try {
            String request = new JSONObject().put("apiVersion", 1).put("method", method).put("payload", payload).toString();
            Object response = LibXray.class.getMethod(
                    "invoke",
                    new Class[]{String.class}
            ).invoke(null, request);
            String text = response instanceof String ? (String) response : null;
            if (text != null) {
                return new JSONObject(text);
            } else {
                Preconditions.fail("missing core response");
                return null;
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * True only when a controller is registered and the core answers success with data.running
     * true. Any reflection, linkage or runtime failure counts as not running.
     */
    public static boolean isXrayRunning() {
        synchronized (lock) {
            if (runningController == null) {
                return false;
            } else {
                try {
                    JSONObject state = invokeCore("getXrayState", new JSONObject());
                    if (!state.optBoolean("success", false)) {
                        return false;
                    } else {
                        JSONObject data = state.optJSONObject("data");
                        return data != null && data.optBoolean("running", false);
                    }
                } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                    return false;
                }
            }
        }
    }

    /**
     * The new protector is stored even when the cached proxy is returned, so the holder always has
     * the latest one. The first call builds a DialerController proxy and registers that one object
     * as both the dialer controller and the listener controller.
     */
    public static Object createDialerController(SocketProtector protector) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        dialerHolder.protector = protector;
        Object controller = dialerControllerProxy;
        if (controller != null) {
            return controller;
        } else {
            Object controllers = Proxy.newProxyInstance(
                    DialerController.class.getClassLoader(),
                    new Class[]{DialerController.class},
                    new DialerInvocationHandler()
            );
            LibXray.class.getMethod(
                    "registerDialerController",
                    new Class[]{DialerController.class}
            ).invoke(null, new Object[]{controllers});
            LibXray.class.getMethod(
                    "registerListenerController",
                    new Class[]{DialerController.class}
            ).invoke(null, new Object[]{controllers});
            dialerControllerProxy = controllers;
            return controllers;
        }
    }

    /**
     * Bits of defaults clear the optional arguments: 2 drops echoPort, 4 drops request, 8 drops
     * dns. For example, defaults 6 keeps only dns. Failures come back as a StopResult
     * code rather than an exception; the exception is a JSONException, which is rethrown.
     */
    public static StopResult startXray(int tunFd, Integer echoPort, ConnectionRequest request, String dns, SocketProtector protector, int defaults) {
        Integer portFinal;
        if ((defaults & 2) != 0) {
            portFinal = null;
        } else {
            portFinal = echoPort;
        }

        ConnectionRequest requestFinal = (defaults & 4) != 0 ? null : request;
        String dnsFinal = (defaults & 8) != 0 ? null : dns;

        synchronized (lock) {
            // exactly one of the echo port and the connection request must be given
            if (tunFd >= 0 && (portFinal == null || (1 <= portFinal && portFinal < 65536)) && (portFinal == null || requestFinal == null) && (portFinal != null || requestFinal != null)) {
                // The first start runs the probe; later starts reuse its result.
                LibXrayProbe xrayProbeResult = (LibXrayProbe) coreLazy.getValue();
                if (!xrayProbeResult.isCompatible) {
                    String errorCode = xrayProbeResult.errorCode;

                    // A failed probe that carries no code of its own is reported as
                    // CORE_VERSION_MISMATCH.
                    return new StopResult(false, errorCode == null ? "CORE_VERSION_MISMATCH" : errorCode);
                } else {
                    StopResult result;
                    try {
                        // A core that already reports running is left alone, but a failed state
                        // query does not block the start.
                        JSONObject state = invokeCore("getXrayState", new JSONObject());
                        if (state.optBoolean("success", false)) {
                            JSONObject data = state.optJSONObject("data");
                            if (data != null && data.optBoolean("running", false)) {
                                result = new StopResult(false, "CORE_ALREADY_RUNNING");
                                return result;
                            }
                        }

                        // Set before the config runs, so that a failure below can undo the start
                        // through stopXrayInternal.
                        runningController = createDialerController(protector);
                        if (dnsFinal != null) {
                            LibXray.class.getMethod("setDNS", new Class[]{DialerController.class, String.class}).invoke(null, new Object[]{runningController, dnsFinal});
                        }

                        // A ConnectionRequest builds its own config for the tun fd; otherwise
                        // buildXrayConfig supplies the echo or blackhole config. Either one is
                        // sent as a string under configJSON.
                        if (invokeCore("runXrayFromJson", (new JSONObject()).put("configJSON", (requestFinal != null ? requestFinal.buildConfig(tunFd) : buildXrayConfig(tunFd, portFinal)).toString())).optBoolean("success", false)) {
                            // A success reply alone is not enough: the core must also report
                            // running, or the start is undone with CORE_STATE_INVALID.
                            state = invokeCore("getXrayState", new JSONObject());
                            if (state.optBoolean("success", false)) {
                                JSONObject data = state.optJSONObject("data");
                                if (data != null && data.optBoolean("running", false)) {
                                    result = new StopResult(true, null);
                                    return result;
                                }
                            }

                            stopXrayInternal();
                            result = new StopResult(false, "CORE_STATE_INVALID");
                            return result;
                        } else {
                            stopXrayInternal();
                            result = new StopResult(false, "CORE_START_FAILED");
                            return result;
                        }
                    } catch (JSONException e) {
                        // A JSONException escapes unchanged instead of being mapped to a code.
                        throw sneakyThrow(e);
                    } catch (ReflectiveOperationException e) {
                        // After stopping, each failure type maps to its own code: reflection to
                        // CORE_BRIDGE_FAILED, linkage to CORE_LOAD_FAILED and other runtime errors
                        // to CORE_START_FAILED.
                        stopXrayInternal();
                        return new StopResult(false, "CORE_BRIDGE_FAILED");
                    } catch (LinkageError e) {
                        stopXrayInternal();
                        return new StopResult(false, "CORE_LOAD_FAILED");
                    } catch (RuntimeException e) {
                        stopXrayInternal();
                        return new StopResult(false, "CORE_START_FAILED");
                    }
                }
            } else {
                return new StopResult(false, "CORE_CONFIG_INVALID");
            }
        }
    }

    /**
     * Public stop entry point; it takes the lock so a stop cannot interleave with a start.
     */
    public static StopResult stopXrayLocked() {
        synchronized (lock) {
            return stopXrayInternal();
        }
    }

    /**
     * With no controller, only the protector is cleared and success is returned. Otherwise it asks
     * the core to stop, checks the state again and resets DNS. It reports CORE_STOP_FAILED if the
     * stop call failed, the state query failed, the core still runs, or any step threw.
     */
    public static StopResult stopXrayInternal() {
        ProtectorHolder holder = dialerHolder;
        if (runningController == null) {
            holder.protector = null;
            return new StopResult(true, null);
        } else {
            boolean failed;
            try {
                failed = !invokeCore("stopXray", new JSONObject()).optBoolean("success", false);
                JSONObject state = invokeCore("getXrayState", new JSONObject());
                if (state.optBoolean("success", false)) {
                    JSONObject data = state.optJSONObject("data");
                    // A core that still runs after the stop counts as a failure even when stopXray
                    // answered success.
                    failed = data != null && data.optBoolean("running", false) || failed;
                } else {
                    failed = true;
                }

                // resetDNS runs even after a reported failure, as long as no earlier step threw.
                try {
                    LibXray.class.getMethod("resetDNS").invoke(null);
                } catch (ReflectiveOperationException e) {
                    failed = true;
                } catch (RuntimeException runtimeException) {
                    failed = true;
                }
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                failed = true;
            } finally {
                // Cleared in finally, even when stopping failed, so a later isXrayRunning returns
                // false and a later stop returns success without contacting the core.
                runningController = null;
                holder.protector = null;
            }

            return failed ? new StopResult(false, "CORE_STOP_FAILED") : new StopResult(true, null);
        }
    }

    public static JSONObject buildXrayConfig(int tunFd, Integer echoPort) throws JSONException {
        String outboundTag;
        JSONObject outbound;

        if (echoPort == null) {
            outbound = (new JSONObject()).put("tag", "blocked").put("protocol", "blackhole");
            outboundTag = "blocked";
            outbound = outbound.put("settings", new JSONObject());
        } else {
            outboundTag = "synthetic-echo";
            outbound = (new JSONObject())
                    .put("tag", outboundTag).put("protocol", "freedom")
                    .put("settings", (new JSONObject()).put("redirect", "127.0.0.1:" + echoPort));
        }

        // The fd reaches the core as the string env value xray.tun.fd.
        return (new JSONObject()).put("env", (new JSONObject()).put("xray.tun.fd", String.valueOf(tunFd))).put("log", (new JSONObject()).put("loglevel", "none")).put("inbounds", (new JSONArray()).put((new JSONObject()).put("tag", "tun-in").put("protocol", "tun").put("settings", (new JSONObject()).put("name", "tun0").put("mtu", 1280)))).put("outbounds", (new JSONArray()).put(outbound)).put("routing", (new JSONObject())
                .put("rules", (new JSONArray())
                        .put((new JSONObject())
                                .put("type", "field")
                                .put("inboundTag", (new JSONArray()).put("tun-in"))
                                .put("outboundTag", outboundTag))));
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original exception propagate unchanged, and the
        // RuntimeException return type lets callers write throw sneakyThrow(e) to end their flow.
        throw (T) thrown;
    }
}
