package com.tencent.kgvmp.vendor;

/**
 * Outcome of a socket proxy's connect: onConnected once the platform service accepts, onFailed
 * when it cannot be reached.
 */
public interface SocketCallback {
    void onConnected();

    void onFailed();
}
