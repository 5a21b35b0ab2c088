/*
 * Delivers an enter-host-room outcome to every room listener, holding the listeners' lock while
 * iterating and printing, not propagating, a listener's exception.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.net.packet.EnterHostRoomResp;

import java.util.ArrayList;

final class ResultNotifyTask implements Runnable {
    private ResponseDispatcher owner;

    private final RoomHolder result;

    private final EnterHostRoomResp packet;

    private final int code;

    ResultNotifyTask(ResponseDispatcher context, RoomHolder $result,
	    EnterHostRoomResp $packet, int $code) {
	owner = context;
	result = $result;
	packet = $packet;
	code = $code;
    }

    @Override
    public final void run() {
	synchronized (owner.roomListeners) {
	    for (RoomListener grp : (ArrayList<RoomListener>) owner.roomListeners) {
		try {
		    // The channel id gets an "n" prefix, so channel 12 is reported as "n12", together with
		    // the code chosen by ResponseDispatcher.
		    grp.onRoomEventWithText(
			    owner.account.getAppKey(),
			    owner.account.getUid(), result.room,
			    "n" + packet.getChannelId(), code);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	}
    }
}
