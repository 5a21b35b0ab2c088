package com.taldelor.api360;

import com.taldelor.api360.model.Message2;

import java.util.List;

/** Messages received, send results and offline message lists. Called on the main thread. */
public interface MessageListener {
    void onMessage(String appKey, String uid, Message2 message);

    void onMessageStatus(String appKey, String uid, Message2 message, int code);

    void onMessageList(String appKey, String uid, List messages, int code);
}
