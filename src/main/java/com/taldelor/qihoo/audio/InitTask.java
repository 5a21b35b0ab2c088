/*
 * Sets up the owner's API client, but only while the owner's access token still matches the
 * registry's (ignoring case). It creates a client for the current user and registers the owner for
 * messages, rooms and status. It then connects and enters the world room if there is one. Next it
 * loads the voice and text flags for this app key and user. Last, it tells roomListener that init
 * finished, passing both rooms.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.utils.Logger;
import com.taldelor.qihoo.PopupRegistry;

final class InitTask implements Runnable {
    private ChatRoomManager owner;

    InitTask(ChatRoomManager owner) {
        this.owner = owner;
    }

    public final void run() {
        // On a mismatch nothing runs, and roomListener is not told.
        if (PopupRegistry.getInstance().getAccessToken().equalsIgnoreCase(owner.accessToken)) {
            Logger.debug(
                    "",
                    (new StringBuilder()).append("init taldelor for ")
                            .append(owner.currentUser.getUserId()).toString());
            owner.apiClient = ClientFactory.getInstance().createClient(
                    owner.currentUser.getUserId());
            owner.apiClient.addMessageListener(owner);
            owner.apiClient.addRoomListener(owner);
            owner.apiClient.addStatusListener(owner);
            // The owner is registered before connect, so events that follow the connection reach
            // it.
            owner.apiClient.connect(null);
            if (owner.worldRoom != null) {
                owner.apiClient.enterRoom(new Room(owner.worldRoom
                        .getRoomId().longValue()));
            }
            owner.voiceEnabled = owner.settingsStore
                    .loadVoiceEnabled(owner.getAppKey(),
                            owner.currentUser.getUserId());
            owner.textEnabled = owner.settingsStore.loadTextEnabled(
                    owner.getAppKey(),
                    owner.currentUser.getUserId());
            if (owner.roomListener != null)
                owner.roomListener.onInitFinished(true, owner.currentUser
                        .getUserId(), owner.commonRoom, owner.worldRoom);
        }
    }
}
