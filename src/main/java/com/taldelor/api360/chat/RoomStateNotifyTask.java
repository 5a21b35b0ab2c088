package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reports a host room's state 0 to every room listener: the text is {"state":0}, the room null
 * (the message names none) and the code 0.
 */
final class RoomStateNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    RoomStateNotifyTask(ResponseDispatcher context) {
	owner = context;
    }

    @Override
    public final void run() {
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(), null,
			    new JSONObject().put("state", 0).toString(), 0);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
