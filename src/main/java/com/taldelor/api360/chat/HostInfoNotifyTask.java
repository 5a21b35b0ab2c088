package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Reports the host of a host room (state 1) to every room listener: the text is the JSON
 * {"state":1,"appId":..,"hostId":..,"hostNickname":..}, the room null and the code 0.
 */
final class HostInfoNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final long appId;

    private final String hostName;

    private final long hostId;

    HostInfoNotifyTask(ResponseDispatcher context, long $appId, String $hostName, long $hostId) {
	owner = context;
	appId = $appId;
	hostName = $hostName;
	hostId = $hostId;
    }

    @Override
    public final void run() {
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    grp.onRoomEventWithText(owner.account.getAppKey(),
			    owner.account.getUid(), null,
			    new JSONObject().put("state", 1).put("appId", appId)
				    .put("hostId", hostId).put("hostNickname", hostName).toString(), 0);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
