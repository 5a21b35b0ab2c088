package com.taldelor.api360;

/** Login results (0 = logged in) and disconnects (303 = logged in elsewhere). Called on the main thread. */
public interface StatusListener {
    void onRegistered(String appKey, String uid, int code);

    void onDisconnected(String appKey, String uid, int code);
}
