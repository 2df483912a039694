/*
 * Stand-in for the ADB client library's mDNS discovery (io.github.muntashirakon.adb.android). It
 * does the work for real through Android's NsdManager: it discovers "_<type>._tcp" services,
 * resolves each one found and reports its host and port to the listener.
 */
package io.github.muntashirakon.adb.android;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;

public final class AdbMdns {
    public interface OnAdbDaemonDiscoveredListener {
        void onPortChanged(InetAddress host, int port);
    }

    private final NsdManager nsd;
    private final String serviceType;
    private final OnAdbDaemonDiscoveredListener listener;
    private boolean running;

    private final NsdManager.DiscoveryListener discovery = new NsdManager.DiscoveryListener() {
        @Override public void onStartDiscoveryFailed(String type, int errorCode) { running = false; }

        @Override public void onStopDiscoveryFailed(String type, int errorCode) { }

        @Override public void onDiscoveryStarted(String type) { }

        @Override public void onDiscoveryStopped(String type) { }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            // NsdManager wants a new listener for every resolve.
            nsd.resolveService(service, new NsdManager.ResolveListener() {
                @Override public void onResolveFailed(NsdServiceInfo info, int errorCode) { }

                @Override
                public void onServiceResolved(NsdServiceInfo info) {
                    if (running) listener.onPortChanged(info.getHost(), info.getPort());
                }
            });
        }

        @Override public void onServiceLost(NsdServiceInfo service) { }
    };

    public AdbMdns(Context context, String serviceType, OnAdbDaemonDiscoveredListener listener) {
        this.nsd = context.getSystemService(NsdManager.class);
        this.serviceType = "_" + serviceType + "._tcp";
        this.listener = listener;
    }

    public void start() {
        if (running) return;
        running = true;
        nsd.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, discovery);
    }

    public void stop() {
        if (!running) return;
        running = false;
        nsd.stopServiceDiscovery(discovery);
    }
}
