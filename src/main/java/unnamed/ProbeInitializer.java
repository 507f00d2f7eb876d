package unnamed;

import org.json.JSONObject;

/**
 * The core's compatibility probe, run once per process: the core must load and answer a state
 * query in the apiVersion 1 envelope.
 */
public final class ProbeInitializer implements Initializer {

    /**
     * kind tells which lazy value this builds; the only one is the probe.
     */
    public ProbeInitializer(int kind) {
    }

    @Override
    public final Object invoke() {
        try {
            JSONObject state = XrayController.invokeCore("getXrayState", new JSONObject());
            if (!state.optBoolean("success", false)) {
                return new LibXrayProbe(true, false, null, "CORE_VERSION_MISMATCH");
            }
            JSONObject data = state.optJSONObject("data");
            return new LibXrayProbe(true, true, data != null ? data.optString("version", null) : null, null);
        } catch (LinkageError e) {
            return new LibXrayProbe(false, false, null, "CORE_LOAD_FAILED");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return new LibXrayProbe(true, false, null, "CORE_BRIDGE_FAILED");
        }
    }
}
