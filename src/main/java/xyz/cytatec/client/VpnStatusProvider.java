/*
 * Serves VPN control and status through ContentProvider.call, choosing the action by the method
 * string, while the standard query, insert, update and delete operations do nothing. "startPlan"
 * and "stageReload" parse the extras into a plan and store it in the shared PendingPlanStore under
 * its lock. They then set the shared VpnStateStore state and, last, start the VPN service or the
 * recover intent in the foreground, so the plan and state are in place before the start request
 * goes out. Failures clear the pending plan and come back as an "ok" false bundle with a "code"
 * instead of being thrown. "status" merges the in-memory state with an error persisted in the
 * "vpn_safe_state_v1" preferences.
 */
package xyz.cytatec.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import unnamed.Checks;
import unnamed.ConnectionRequest;
import unnamed.PendingPlanStore;
import unnamed.PlanException;
import unnamed.VpnState;
import unnamed.VpnStateParser;
import unnamed.VpnStateStore;
import unnamed.XrayController;

public final class VpnStatusProvider extends ContentProvider {
    /**
     * Created once when the class loads, so every status reply from this process carries the same
     * Binder instance.
     */
    public static final Binder processToken = new Binder();

    /**
     * No setup is done here; each call fetches the context and shared stores on demand.
     */
    @Override public final boolean onCreate() {
        return true;
    }

    @Override public final Bundle call(String method, String arg, Bundle extras) {
        final Context context = getContext();
        // getContext is null before the provider is attached, and the caller then receives a null
        // bundle.
        if (context == null) {
            return null;
        }
        if (method.equals("clearFailure")) {
            final Bundle result = new Bundle();
            // commit writes synchronously, so a status call right after this no longer sees the
            // old error; "ok" is true whatever commit returns.
            context
                    .getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                    .edit()
                    .remove("last_terminal_error")
                    .commit();
            result.putBoolean("ok", true);
            return result;
        }
        if (method.equals("startPlan")) {
            try {
                // A missing payload goes through the same PlanException path as a malformed one,
                // so the pending plan is cleared there too.
                if (extras == null) {
                    throw new PlanException("PLAN_PAYLOAD_INVALID");
                }
                final ConnectionRequest plan = Checks.parsePlan(extras, System.currentTimeMillis());
                synchronized (PendingPlanStore.lock) {
                    PendingPlanStore.pendingPlan = plan;
                }
                // Both the persisted and the in-memory error are cleared, so a later status does
                // not report a failure left over from an earlier attempt.
                context
                        .getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                        .edit()
                        .remove("last_terminal_error")
                        .commit();
                VpnStateStore.terminalError = null;
                // CONNECTING is set before the service start, so a status call made meanwhile does
                // not see the previous state.
                VpnStateStore.stateHolder.set(VpnState.CONNECTING);
                final Intent intent = new Intent(context, CytatecVpnService.class)
                        .setAction("xyz.cytatec.client.action.CONNECT")
                        .putExtra("synthetic_test", false);
                context.startForegroundService(intent);
                final Bundle result = new Bundle();
                result.putBoolean("ok", true);
                result.putString("state", "connecting");
                return result;
            } catch (PlanException exception) {
                synchronized (PendingPlanStore.lock) {
                    PendingPlanStore.pendingPlan = null;
                }
                final Bundle result = new Bundle();
                result.putBoolean("ok", false);
                result.putString("code", exception.code);
                return result;
            } catch (RuntimeException ignored) {
                synchronized (PendingPlanStore.lock) {
                    PendingPlanStore.pendingPlan = null;
                }
                VpnStateStore.terminalError = "SERVICE_START_FAILED";
                VpnStateStore.stateHolder.set(VpnState.FAILED);
                final Bundle result = new Bundle();
                result.putBoolean("ok", false);
                result.putString("code", "SERVICE_START_FAILED");
                return result;
            }
        }
        if (method.equals("stageReload")) {
            // Checked before the payload is parsed, so an invalid payload sent while not connected
            // reports VPN_NOT_CONNECTED.
            if (VpnStateStore.stateHolder.get() != VpnState.CONNECTED) {
                final Bundle result = new Bundle();
                result.putBoolean("ok", false);
                result.putString("code", "VPN_NOT_CONNECTED");
                return result;
            }
            try {
                if (extras == null) {
                    throw new PlanException("PLAN_PAYLOAD_INVALID");
                }
                final ConnectionRequest plan = Checks.parsePlan(extras, System.currentTimeMillis());
                synchronized (PendingPlanStore.lock) {
                    PendingPlanStore.pendingPlan = plan;
                }
                VpnStateStore.terminalError = null;
                VpnStateStore.stateHolder.set(VpnState.RECOVERING);
                context.startForegroundService(VpnStateParser.buildRecoverIntent(context));
                // Signals observers of the ".vpn-status" URI to re-read status; startPlan sends no
                // such notification.
                context.getContentResolver()
                        .notifyChange(Uri.parse("content://" + context.getPackageName() + ".vpn-status"), null);
                final Bundle result = new Bundle();
                result.putBoolean("ok", true);
                result.putString("state", "recovering");
                return result;
            } catch (PlanException exception) {
                synchronized (PendingPlanStore.lock) {
                    PendingPlanStore.pendingPlan = null;
                }
                final Bundle result = new Bundle();
                result.putBoolean("ok", false);
                result.putString("code", exception.code);
                return result;
            } catch (RuntimeException ignored) {
                synchronized (PendingPlanStore.lock) {
                    PendingPlanStore.pendingPlan = null;
                }
                VpnStateStore.terminalError = "SERVICE_START_FAILED";
                // The state returns to CONNECTED rather than FAILED, while terminalError still
                // holds SERVICE_START_FAILED, so status then reports the connected state with that
                // code.
                VpnStateStore.stateHolder.set(VpnState.CONNECTED);
                final Bundle result = new Bundle();
                result.putBoolean("ok", false);
                result.putString("code", "SERVICE_START_FAILED");
                return result;
            }
        }
        if (method.equals("abortReload")) {
            final Bundle result = new Bundle();
            synchronized (PendingPlanStore.lock) {
                PendingPlanStore.pendingPlan = null;
            }
            // Only a pending reload is reverted; any other state, such as FAILED or DISCONNECTED,
            // is left as it is, and "ok" is true either way.
            if (VpnStateStore.stateHolder.get() == VpnState.RECOVERING) {
                VpnStateStore.stateHolder.set(VpnState.CONNECTED);
            }
            context.getContentResolver()
                    .notifyChange(Uri.parse("content://" + context.getPackageName() + ".vpn-status"), null);
            result.putBoolean("ok", true);
            return result;
        }
        // Drops the plan without touching the state or notifying observers.
        if (method.equals("clearPlan")) {
            final Bundle result = new Bundle();
            synchronized (PendingPlanStore.lock) {
                PendingPlanStore.pendingPlan = null;
            }
            result.putBoolean("ok", true);
            return result;
        }
        if (method.equals("status")) {
            final VpnState state = VpnStateStore.stateHolder.get();
            // The persisted error is read only while DISCONNECTED; in every other state it is
            // ignored.
            final String storedError = state == VpnState.DISCONNECTED
                    ? context
                            .getSharedPreferences("vpn_safe_state_v1", Context.MODE_PRIVATE)
                            .getString("last_terminal_error", null)
                    : null;
            // A stored error only counts when it is 1 to 64 characters of 'A'-'Z' or '_'.
            String terminalError = null;
            if (storedError != null && storedError.length() > 0 && storedError.length() <= 64) {
                boolean valid = true;
                for (int i = 0; i < storedError.length(); i++) {
                    final char c = storedError.charAt(i);
                    // For example "NO_ROUTE" passes, while "timeout" fails on 't' and leaves
                    // terminalError null.
                    if (c != '_' && (c < 'A' || c > 'Z')) {
                        valid = false;
                        break;
                    }
                }
                if (valid) {
                    terminalError = storedError;
                }
            }
            final Bundle result = new Bundle();
            // A valid persisted error overrides the state with "failed" and becomes the code;
            // otherwise the code is the in-memory terminalError, which may be null.
            result.putString(
                    "state",
                    terminalError != null
                            ? "failed"
                            : state.wireName);
            result.putString(
                    "code",
                    terminalError != null
                            ? terminalError
                            : VpnStateStore.terminalError);
            result.putBinder("processToken", processToken);
            result.putString("diagnosticPhase", VpnStateStore.diagnosticPhase);
            result.putBoolean("tunnelCreated", VpnStateStore.tunnelCreated);
            // In any other state the "coreRunning" key is absent, not false.
            if (state == VpnState.CONNECTED
                    || state == VpnState.DISCONNECTED
                    || state == VpnState.FAILED) {
                result.putBoolean("coreRunning", XrayController.isXrayRunning());
            }
            // Debug keys are added only when the installed app carries FLAG_DEBUGGABLE.
            final boolean debuggable =
                    (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (debuggable) {
                // Copied only when present, so "debugCoreRunning" is absent in the same states as
                // "coreRunning".
                if (result.containsKey("coreRunning")) {
                    result.putBoolean("debugCoreRunning", result.getBoolean("coreRunning"));
                }
                result.putString("debugPhase", VpnStateStore.diagnosticPhase);
                result.putInt("debugReloadCount", VpnStateStore.reloadCount);
                result.putInt(
                        "debugTunEstablishmentCount",
                        VpnStateStore.tunEstablishmentCount);
            }
            return result;
        }
        // Unrecognised method names fall through to the base ContentProvider.call.
        return super.call(method, arg, extras);
    }

    /**
     * This and the remaining CRUD overrides return null or 0, so the provider gives out data only
     * through call.
     */
    @Override public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override public final String getType(Uri uri) {
        return null;
    }

    @Override public final Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override public final int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
