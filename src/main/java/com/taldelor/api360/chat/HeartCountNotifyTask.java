package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reports a host's heart count to every room listener: the text is the JSON
 * {"appId":..,"hostId":..,"heartCount":..}, the room null and the code 0.
 */
final class HeartCountNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final long appId;

    private final long hostId;

    private final long heartCount;

    HeartCountNotifyTask(ResponseDispatcher context, long $appId, long $hostId, long $heartCount) {
	owner = context;
	appId = $appId;
	hostId = $hostId;
	heartCount = $heartCount;
    }

    @Override
    public final void run() {
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(), null,
			    new JSONObject().put("appId", appId).put("hostId", hostId)
				    .put("heartCount", heartCount).toString(), 0);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
