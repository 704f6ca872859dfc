/*
 * Tracks whether any Bluetooth link is up and mirrors it as one boolean in
 * NetState.bluetoothConnected, telling the listener only when that value flips. start first seeds
 * the flag from the adapter's A2DP and headset profile state, then registers a receiver that keeps
 * a running count of ACL links; stop unregisters it. Every path writes through update, which does
 * the change detection.
 */
package com.cyrarex.musecarplay;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Listens for Bluetooth ACL connect/disconnect broadcasts and the adapter
 * state, and publishes a coarse connected/disconnected flag to NetState and
 * the listener.
 */
public class BluetoothMonitor {

    public interface Listener {
        void onBluetoothChanged(boolean connected);
    }

    private static final String TAG = "MuseBluetooth";

    private final Context context;
    private final Listener listener;
    private BroadcastReceiver receiver;
    /**
     * Number of ACL links believed open; the flag is true while it is above zero. Seeding sets it
     * to 1 for any profile connection, not to the real link count.
     */
    private int aclCount = 0;

    public BluetoothMonitor(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        // Seeding runs before the receiver exists, so the starting flag comes from profile state
        // rather than from events.
        seedInitialState();

        receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                    aclCount++;
                    update(true);
                } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    // Clamped so a disconnect that was never counted cannot go negative; e.g.
                    // count 0, one disconnect leaves 0 and reports false.
                    aclCount = Math.max(0, aclCount - 1);
                    update(aclCount > 0);
                } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                            BluetoothAdapter.ERROR);
                    // Only the off state is handled: turning the adapter off drops every link, so
                    // the count is reset instead of waiting for per-device disconnects. Turning on
                    // is ignored, since links then arrive as ACL events.
                    if (state == BluetoothAdapter.STATE_OFF) {
                        aclCount = 0;
                        update(false);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try {
            context.registerReceiver(receiver, filter);
        } catch (Exception e) {
            Log.w(TAG, "receiver registration failed (permission?): " + e);
            // Cleared so stop skips unregistering; the flag then keeps its seeded value.
            receiver = null;
        }
    }

    public void stop() {
        if (receiver != null) {
            try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
            // Nulling the field makes a second stop call do nothing.
            receiver = null;
        }
    }

    private void seedInitialState() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter, or a disabled one, counts as disconnected, with the count left at zero.
            if (adapter == null || !adapter.isEnabled()) {
                update(false);
                return;
            }
            boolean connected = adapter.getProfileConnectionState(BluetoothProfile.A2DP)
                    == BluetoothProfile.STATE_CONNECTED
                    || adapter.getProfileConnectionState(BluetoothProfile.HEADSET)
                    == BluetoothProfile.STATE_CONNECTED;
            if (connected) aclCount = 1;
            update(connected);
        } catch (Exception e) {
            // On failure nothing is published, so NetState keeps whatever it held.
            Log.w(TAG, "initial state read failed (permission?): " + e);
        }
    }

    private void update(boolean connected) {
        // The change test uses the shared NetState value, so the first update after start notifies
        // only if it differs from what NetState already holds.
        boolean prev = NetState.bluetoothConnected;
        NetState.bluetoothConnected = connected;
        if (listener != null && connected != prev) {
            listener.onBluetoothChanged(connected);
        }
    }
}
