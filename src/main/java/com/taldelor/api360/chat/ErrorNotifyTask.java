package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.net.Packet;

import java.util.ArrayList;

/**
 * Tells every group listener that entering the room failed with code 304 and no channel.
 */
final class ErrorNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final Packet packet;

    ErrorNotifyTask(ResponseDispatcher context, Packet $packet) {
	owner = context;
	packet = $packet;
    }

    @Override
    public final void run() {
	// The room listeners' lock keeps the list fixed while iterating, and a throwing listener does
	// not stop the rest.
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(),
			    ((RoomHolder) packet.getAttachment()).room, null, 304);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
