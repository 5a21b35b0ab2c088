/*
 * Handles control messages on the given looper for ChatRoomManager. What 0 starts initAsync, 1
 * reconnects an existing client and 2 re-enters the world room; other values do nothing. All of
 * them are ignored when the owner's access token no longer matches the registry's.
 */
package com.taldelor.qihoo.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.taldelor.api360.model.Room;
import com.taldelor.qihoo.PopupRegistry;

final class MessageHandler extends Handler {
    private ChatRoomManager owner;

    MessageHandler(ChatRoomManager owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    public final void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (!PopupRegistry.getInstance().getAccessToken().equalsIgnoreCase(owner.accessToken))
            return;
        switch (msg.what) {
        case 0:
            owner.initAsync();
            return;
        case 1:
            if (owner.apiClient != null) {
                owner.apiClient.connect(null);
            }
            break;
        case 2:
            try {
                // If apiClient or worldRoom is null, the exception is dropped and the room is not
                // entered.
                owner.apiClient
                        .enterRoom(new Room(owner.worldRoom.getRoomId().longValue()));
            } catch (Exception exception) {
            }
            break;
        }
    }
}
