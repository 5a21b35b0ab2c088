package com.taldelor.api360.chat;

import android.content.SharedPreferences;

/**
 * Registers the client's app key and user with the server, then has RegisterFlagWriter store the
 * outcome on the main thread.
 */
final class RegisterTask implements Runnable {
    final BaseRoomClient client;
    private final SharedPreferences preferences;

    RegisterTask(BaseRoomClient client, SharedPreferences preferences) {
        this.client = client;
        this.preferences = preferences;
    }

    @Override
    public void run() {
        boolean success = client.registerMachine();
        client.configStore.post(new RegisterFlagWriter(this, success, preferences));
    }
}
