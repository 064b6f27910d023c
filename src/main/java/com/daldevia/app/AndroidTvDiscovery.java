/*
 * Finds Android TV remote services on the local network over DNS-SD and reports each private IPv4
 * host that resolves to port 6466, delivering the list at most once. start() takes a multicast
 * lock, begins discovery and schedules stop after WINDOW; stop ends discovery and waits one more
 * second so queued resolutions can finish before finishNow runs. Every NSD callback is re-posted
 * to the main thread, so the queue, flags and maps are only touched there. Resolutions run one at
 * a time, each finished resolution starting the next. finishNow snapshots the results, calls
 * close(), then invokes the callback; if close() is called first, no result is delivered.
 */
package com.daldevia.app;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Best-effort Android TV control discovery. */
public final class AndroidTvDiscovery implements Closeable {
    /**
     * The trailing dot is sent to NsdManager; onServiceFound matches the type without it, so
     * either reported form passes.
     */
    private static final String TYPE = "_androidtvremote2._tcp.";
    private static final int PORT = 6466;
    /**
     * Caps distinct service names accepted; once 24 names are seen, later services are ignored
     * even if earlier ones failed to resolve.
     */
    private static final int MAX_CANDIDATES = 24;
    private static final long WINDOW = 7_000L;

    public interface Result {
        void found(List<String[]> services);
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final NsdManager nsd;
    private final WifiManager wifi;
    private final Result result;
    private final Map<String, String> found = new TreeMap<>();
    private final Deque<NsdServiceInfo> pending = new ArrayDeque<>();
    /**
     * Service names already queued, so repeated announcements of one name are resolved only once.
     */
    private final Set<String> seen = new HashSet<>();
    private WifiManager.MulticastLock multicast;
    private boolean closed = false;
    private boolean discovering = false;
    private boolean resolving = false;
    private boolean started = false;

    /** Completes at most once. Results are handled on the main thread. */
    public AndroidTvDiscovery(Context context, Result result) {
        Context app = context.getApplicationContext();
        nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        this.result = result;
    }

    private final Runnable finish = this::finishNow;
    /**
     * Discovery ends first, then a one-second grace lets pending resolutions add hosts before the
     * result is built.
     */
    private final Runnable stop = () -> { stopDiscovery(); ui.postDelayed(finish, 1_000L); };

    private final NsdManager.DiscoveryListener listener = new NsdManager.DiscoveryListener() {
        // A failed start finishes at once, delivering an empty list.
        @Override public void onStartDiscoveryFailed(String type, int error) { ui.post(finish); }
        @Override public void onStopDiscoveryFailed(String type, int error) { }
        @Override public void onDiscoveryStarted(String type) { }
        @Override public void onDiscoveryStopped(String type) { }
        @Override public void onServiceLost(NsdServiceInfo info) { }

        /** Queues each new Android TV remote service for resolution. */
        @Override public void onServiceFound(NsdServiceInfo service) { ui.post(() -> {
            // The NSD callback thread only posts; all checks and queue changes happen on the main
            // thread.
            if (closed || !discovering || service == null
                    || service.getServiceType() == null
                    || !service.getServiceType().contains("_androidtvremote2._tcp")
                    || seen.size() >= MAX_CANDIDATES) return;
            String name = service.getServiceName();
            if (name != null && seen.add(name)) {
                pending.addLast(service);
                resolve();
            }
        }); }
    };

    /**
     * Only the first call on an open instance does anything; a missing NsdManager yields an empty
     * result.
     */
    public void start() {
        if (started || closed) return;
        started = true;
        if (nsd == null) { ui.post(finish); return; }

        try {
            if (wifi != null) {
                multicast = wifi.createMulticastLock("DaldeVia-AndroidTV");
                // Not reference-counted, so the single release in close() frees it however many
                // times acquire ran.
                multicast.setReferenceCounted(false);
                multicast.acquire();
            }
            discovering = true;
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, listener);
            ui.postDelayed(stop, WINDOW);
        } catch (Exception e) {
            ui.post(finish);
        }
    }

    /**
     * The resolving flag keeps at most one resolveService call outstanding; each callback clears
     * it and calls back in to take the next queued service.
     */
    private void resolve() {
        if (closed || resolving || pending.isEmpty()) return;
        NsdServiceInfo service = pending.removeFirst();
        resolving = true;
        try {
            nsd.resolveService(service, new NsdManager.ResolveListener() {
                // A failed resolution drops that candidate and moves to the next.
                @Override public void onResolveFailed(NsdServiceInfo ignored, int error) { ui.post(() -> {
                    resolving = false;
                    resolve();
                }); }

                @SuppressWarnings("deprecation")
                @Override public void onServiceResolved(NsdServiceInfo resolved) { ui.post(() -> {
                    resolving = false;
                    if (closed) return;
                    InetAddress address = resolved.getHost();
                    String host = address == null ? null : address.getHostAddress();
                    // Only IPv4 private addresses on the remote-control port are kept; other
                    // resolutions are silently skipped.
                    if (resolved.getPort() == PORT && address instanceof Inet4Address
                            && TvWebSocket.privateIp(host)) {
                        String name = resolved.getServiceName();
                        if (name == null || name.trim().isEmpty()) name = "Android TV";
                        // Control characters are stripped and the name capped at 64 characters,
                        // e.g. a 70-character name keeps its first 64.
                        name = name.replaceAll("[\\p{Cntrl}]", "");
                        if (name.length() > 64) name = name.substring(0, 64);
                        found.put(host, name);
                    }
                    resolve();
                }); }
            });
        } catch (Exception e) {
            // A synchronous failure is treated like onResolveFailed so the queue keeps draining.
            resolving = false;
            resolve();
        }
    }

    private void stopDiscovery() {
        if (!discovering) return;
        discovering = false;
        try { nsd.stopServiceDiscovery(listener); } catch (Exception ignored) { }
    }

    /**
     * The list is built before close(); close() does not clear found, and closed is set before the
     * callback runs, so a re-entrant call does nothing.
     */
    private void finishNow() {
        if (closed) return;
        List<String[]> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : found.entrySet()) list.add(new String[]{entry.getKey(), entry.getValue()});
        close();
        result.found(list);
    }

    @Override
    public void close() {
        // Removing stop and finish means an external close() suppresses the result entirely.
        if (closed) return;
        closed = true;
        ui.removeCallbacks(stop);
        ui.removeCallbacks(finish);
        pending.clear();
        stopDiscovery();
        if (multicast != null) {
            try { if (multicast.isHeld()) multicast.release(); } catch (Exception ignored) { }
            multicast = null;
        }
    }
}
