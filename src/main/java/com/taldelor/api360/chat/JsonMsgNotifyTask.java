/*
 * A Runnable built by ResponseDispatcher from a custom message packet and its already parsed JSON;
 * each run passes the JSON re-serialised as text to the dispatcher's room listeners.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.packet.CustomMsgNotify;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Hands a custom JSON message to every room listener: the JSON as the text, the message's room and
 * code 0.
 */
final class JsonMsgNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final CustomMsgNotify packet;

    private final JSONObject json;

    JsonMsgNotifyTask(ResponseDispatcher context, CustomMsgNotify $packet, JSONObject $json) {
	owner = context;
	packet = $packet;
	json = $json;
    }

    @Override
    public final void run() {
	// Holds the dispatcher's shared listener list locked for the whole loop; each listener gets
	// its own new Room made from the packet's room id.
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(), new Room(packet.getRoomId()),
			    json.toString(), 0);
		} catch (Exception e) {
		    // A listener that throws is only logged, so the listeners after it in the list still
		    // receive the message.
		    e.printStackTrace();
		}
	    }
	}
    }
}
