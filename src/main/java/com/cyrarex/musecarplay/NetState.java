package com.cyrarex.musecarplay;

/**
 * Shared connectivity flags. Volatile: written and read from different threads.
 */
public final class NetState {
    /**
     * Both start false. Volatile makes a write on one thread visible to readers on others.
     */
    public static volatile boolean online = false;
    public static volatile boolean bluetoothConnected = false;
    private NetState() {}
}
