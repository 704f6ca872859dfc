/*
 * Keeps NetState.online in step with whether the default network offers internet over Wi-Fi,
 * cellular, Ethernet or VPN, and tells the listener on each change. start takes one reading, then
 * registers a default-network callback whose events all just re-read the current state; stop
 * unregisters it.
 */
package com.cyrarex.musecarplay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Watches the default network and reports online/offline transitions to a
 * listener.
 */
public class ConnectivityWatchdog {

    public interface Listener {
        void onConnectivityChanged(boolean online);
    }

    private final ConnectivityManager cm;
    private final Listener listener;
    /**
     * Non-null only between start and stop.
     */
    private ConnectivityManager.NetworkCallback callback;

    public ConnectivityWatchdog(Context context, Listener listener) {
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;
    }

    public void start() {
        refreshCurrent();
        callback = new ConnectivityManager.NetworkCallback() {
            // The network passed in is ignored; each event re-queries the active network, so every
            // event yields a full fresh reading.
            @Override public void onAvailable(Network n) { refreshCurrent(); }
            @Override public void onLost(Network n) { refreshCurrent(); }
            @Override public void onCapabilitiesChanged(Network n, NetworkCapabilities c) {
                refreshCurrent();
            }
        };
        // A failed registration is swallowed; the flag then stays at the reading start took.
        try {
            cm.registerDefaultNetworkCallback(callback);
        } catch (Exception ignored) {
        }
    }

    public void stop() {
        if (callback != null) {
            try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
            callback = null;
        }
    }

    private void refreshCurrent() {
        // Starts false, so an exception, a null network or null capabilities all report offline.
        boolean online = false;
        try {
            Network active = cm.getActiveNetwork();
            if (active != null) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(active);
                if (caps != null) {
                    // Needs both the internet capability and one of four transports; e.g. a
                    // Bluetooth-tethered network with internet reports offline.
                    online = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                             || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                             || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                             || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
            }
        } catch (Exception ignored) {}
        boolean prev = NetState.online;
        NetState.online = online;
        // The listener is told only when the value differs from what NetState held.
        if (listener != null && online != prev) listener.onConnectivityChanged(online);
    }
}
