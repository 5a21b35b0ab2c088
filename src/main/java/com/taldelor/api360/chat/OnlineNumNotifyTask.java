package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.packet.GetOnlineNumResp;

import java.util.ArrayList;

/**
 * Reports a room's online count to every room listener, as "n" and the count (7 gives "n7"), with
 * code 0.
 */
final class OnlineNumNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final GetOnlineNumResp packet;

    OnlineNumNotifyTask(ResponseDispatcher context, GetOnlineNumResp $packet) {
	owner = context;
	packet = $packet;
    }

    @Override
    public final void run() {
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(), new Room(packet.getRoomId()),
			    "n" + packet.getOnlineNum(), 0);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
