package com.taldelor.qihoo.audio;

import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.utils.Logger;
import com.taldelor.qihoo.PopupRegistry;

final class InitTask implements Runnable {
    private ChatRoomManager owner;

    InitTask(ChatRoomManager owner2) {
        owner = owner2;
    }

    public final void run() {
        // Runs only while the access token is still current. Otherwise nothing happens and
        // onInitFinished is never called.
        if (PopupRegistry.getInstance().getAccessToken().equalsIgnoreCase(owner.accessToken)) {
            Logger.debug(
                    "",
                    (new StringBuilder()).append("init taldelor for ")
                            .append(owner.currentUser.getId()).toString());
            owner.apiClient = ClientFactory.getInstance().createClient(
                    owner.currentUser.getId());
            // Listeners are set before connect() so that events from the new connection reach the
            // owner.
            owner.apiClient.setMessageListener(owner);
            owner.apiClient.setRoomListener(owner);
            owner.apiClient.setStatusListener(owner);
            owner.apiClient.connect((String) null);
            // The world room is entered only when one is known.
            if (owner.worldRoom != null) {
                owner.apiClient.enterRoom(new Room(owner.worldRoom
                        .getId().longValue()));
            }
            // Voice and text flags are stored per app key and user.
            owner.voiceEnabled = owner.settingsStore
                    .loadVoiceEnabled(owner.getAppKey(),
                            owner.currentUser.getId());
            owner.textEnabled = owner.settingsStore.loadTextEnabled(
                    owner.getAppKey(),
                    owner.currentUser.getId());
            if (owner.roomListener != null)
                owner.roomListener.onInitFinished(true, owner.currentUser
                        .getId(), owner.commonRoom, owner.worldRoom);
        }
    }
}
