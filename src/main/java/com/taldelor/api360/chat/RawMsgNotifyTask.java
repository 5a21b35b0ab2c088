/*
 * A Runnable built by ResponseDispatcher from a custom message packet; each run passes the
 * packet's content string, not parsed, to the dispatcher's room listeners.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.packet.CustomMsgNotify;

import java.util.ArrayList;

/**
 * Hands a custom message's content, unparsed, to every room listener with the message's room and
 * code 0.
 */
final class RawMsgNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final CustomMsgNotify packet;

    RawMsgNotifyTask(ResponseDispatcher context, CustomMsgNotify $packet) {
	owner = context;
	packet = $packet;
    }

    @Override
    public final void run() {
	// Holds the shared listener list locked for the whole loop and builds a new Room from the
	// packet's room id for each listener.
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(), new Room(packet.getRoomId()),
			    packet.getContent(), 0);
		} catch (Exception e) {
		    // Only logged, so one failing listener does not stop the rest.
		    e.printStackTrace();
		}
	    }
	}
    }
}
