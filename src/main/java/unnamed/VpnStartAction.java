/*
 * Takes the pending connection plan under a lock and checks it and the core probe. It then builds
 * a VPN interface: full routing over the current underlying network when a plan exists, or a
 * single test route when there is none. After establishing the TUN descriptor it records it and
 * updates the diagnostic counters, then starts either the core or a synthetic probe. Stop requests
 * are checked before any work, before building, after establishing and after starting. Exceptions
 * map to error codes, but no code is reported once a stop has been requested.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import xyz.cytatec.client.CytatecVpnService;
import xyz.cytatec.client.R;

/**
 * Runs one VPN start attempt. It returns true only when startup ran to the end with no stop
 * requested. Failures become error codes through failAndStop.
 */
public final class VpnStartAction implements Initializer {
    public final CytatecVpnService service;
    public final boolean allowWithoutPlan;

    public VpnStartAction(CytatecVpnService service, boolean allowWithoutPlan) {
        this.service = service;
        this.allowWithoutPlan = allowWithoutPlan;
    }

    @Override
    public final Object invoke() {
        CytatecVpnService service = this.service;
        boolean allowWithoutPlan = this.allowWithoutPlan;
        // Stays false on every failure path and whenever a stop request cuts the attempt short.
        boolean started = false;
        if (!service.isStopRequested()) {
            try {
                // keeps the IOException handler below reachable for the compiler
                if (false) {
                    throw (IOException) null;
                }
                ConnectionRequest request;
                // The plan is read and cleared in one locked step, so each stored plan is used by
                // at most one attempt, and a later attempt sees null.
                synchronized (PendingPlanStore.lock) {
                    request = PendingPlanStore.pendingPlan;
                    PendingPlanStore.pendingPlan = null;
                }
                // Assigned even when null, which replaces any config left from an earlier attempt.
                service.currentConfig = request;
                // debuggable builds may start without a plan when allowed
                boolean debugStart = request == null && allowWithoutPlan && (service.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                // With no plan, only a debuggable build with allowWithoutPlan set may continue.
                if (request == null && !debugStart) {
                    service.failAndStop("PLAN_REQUIRED");
                } else if (request != null && request.expiresAt <= System.currentTimeMillis()) {
                    // Expiry counts as reached when expiresAt equals the current wall-clock
                    // millisecond.
                    service.failAndStop("NODE_EXPIRED");
                } else {
                    LibXrayProbe probe = (LibXrayProbe) XrayController.coreLazy.getValue();
                    // The core blocks startup only when the probe ran and found it incompatible.
                    // An unavailable probe lets startup go on. Without its own error code the
                    // probe failure is reported as CORE_PROBE_FAILED.
                    if (probe.isAvailable && !probe.isCompatible) {
                        String errorCode = probe.errorCode;
                        service.failAndStop(errorCode == null ? "CORE_PROBE_FAILED" : errorCode);
                    } else if (!service.isStopRequested()) {
                        // A non-null Intent from prepare means the user's VPN consent is not in
                        // place.
                        if (VpnService.prepare(service) != null) {
                            throw new VpnException("VPN_PERMISSION_MISSING");
                        }
                        // MTU comes from the plan, with 1280 when there is none. Each address
                        // family gets a single-host address (/32 and /128).
                        VpnService.Builder builder = service.new Builder().setSession(service.getString(R.string.app_name)).setMtu(request != null ? request.mtu : 1280).addAddress("10.255.0.2", 32).addAddress("fd00:6e65:786f::2", 128);
                        if (request == null) {
                            // Without a plan only one /32 route points into the tunnel, so other
                            // traffic stays off it.
                            builder.addRoute("192.0.2.1", 32);
                        } else {
                            // A missing network, missing capabilities and no internet capability
                            // all fail with the same NETWORK_UNAVAILABLE code.
                            Network network = service.refreshNetworks();
                            if (network == null) {
                                throw new VpnException("NETWORK_UNAVAILABLE");
                            }
                            ConnectivityManager connectivityManager = service.connectivityManager;
                            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                            if (networkCapabilities == null) {
                                throw new VpnException("NETWORK_UNAVAILABLE");
                            }
                            // The network must have internet access and must not be in the
                            // captive-portal state; otherwise startup fails with the matching code.
                            if (!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                                throw new VpnException("NETWORK_UNAVAILABLE");
                            }
                            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
                                throw new VpnException("CAPTIVE_PORTAL_LOGIN_REQUIRED");
                            }
                            // The network and its cached capability summary are stored before the
                            // builder changes. The default routes for both families then send all
                            // traffic into the tunnel, pinned to this network, with DNS servers on
                            // the tunnel's own addresses.
                            service.underlyingNetwork = network;
                            service.networkCapabilitiesCache.put(network, CytatecVpnService.toNetworkInfo(networkCapabilities));
                            builder.addRoute("0.0.0.0", 0).addRoute("::", 0).setUnderlyingNetworks(new Network[]{network}).addDnsServer("10.255.0.1").addDnsServer("fd00:6e65:786f::1");
                        }
                        // MeteredHelper is called only on API level 29 or newer.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            MeteredHelper.configure(builder);
                        }
                        // Set before establish so that diagnostics name this step if it fails.
                        VpnStateStore.diagnosticPhase = "establishTun";
                        ParcelFileDescriptor establish = builder.establish();
                        if (establish == null) {
                            // establish gave null, so prepare is checked again to tell revoked
                            // consent apart from a plain creation failure.
                            throw new VpnException(VpnService.prepare(service) != null ? "VPN_PERMISSION_MISSING" : "TUN_CREATE_FAILED");
                        }
                        service.tunFd = establish;
                        // The tunnel flag and counter change only after a non-null descriptor is
                        // stored.
                        VpnStateStore.tunnelCreated = true;
                        VpnStateStore.tunEstablishmentCount++;
                        if (request != null) {
                            // The network callback is registered only for real plans, not for the
                            // synthetic probe.
                            service.registerNetworkCallback();
                        }
                        if (!service.isStopRequested()) {
                            if (request == null) {
                                service.runSyntheticProbe();
                            } else {
                                service.startCore(request, false);
                            }
                            // A stop request that arrives while the core or probe is starting
                            // makes the attempt count as not started.
                            started = !service.isStopRequested();
                        }
                    }
                }
            } catch (SecurityException unused) {
                // Each handler reports only when no stop was requested, so failures caused by a
                // stop during startup are not reported as errors.
                if (!service.isStopRequested()) {
                    service.failAndStop("VPN_PERMISSION_MISSING");
                }
            } catch (IOException unused) {
                if (!service.isStopRequested()) {
                    // I/O failures are all reported as TUN_DUPLICATE_FAILED.
                    service.failAndStop("TUN_DUPLICATE_FAILED");
                }
            } catch (IllegalStateException unused) {
                if (!service.isStopRequested()) {
                    service.failAndStop("TUN_CREATE_FAILED");
                }
            } catch (VpnException e) {
                String code = e.code;
                if (!service.isStopRequested()) {
                    // A VpnException carries its own code, which is passed through unchanged.
                    service.failAndStop(code);
                }
            } catch (RuntimeException unused) {
                if (!service.isStopRequested()) {
                    // Any other runtime exception is reported with the generic code. Errors and
                    // checked exceptions other than IOException are not caught here.
                    service.failAndStop("VPN_START_FAILED");
                }
            }
        }
        return started;
    }
}
