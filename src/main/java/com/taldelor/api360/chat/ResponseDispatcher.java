/*
 * Turns decoded server packets into room listener notifications for the room client. process first
 * runs the inherited ChatHandler handling, then picks a branch by packet class. A branch that
 * notifies posts a small Runnable task to eventSink instead of calling listeners itself. The
 * enter-host-room branch also updates the shared enteredRooms table, holding that table's lock.
 * Packets of other classes get only the inherited handling.
 */
package com.taldelor.api360.chat;

import android.text.TextUtils;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.core.Callbacks;
import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.packet.CustomMsgNotify;
import com.taldelor.api360.net.packet.EnterHostRoomReq;
import com.taldelor.api360.net.packet.EnterHostRoomResp;
import com.taldelor.api360.net.packet.GetOnlineNumResp;
import com.taldelor.api360.net.packet.RoomChannelInfoNotify;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONObject;

public final class ResponseDispatcher extends ChatHandler {
    public ResponseDispatcher(AppContext settings, BaseRoomClient account,
	    Callbacks properties, Hashtable enteredRooms,
	    ArrayList statusListeners, ArrayList roomListeners,
	    ArrayList messageListeners,
	    ArrayList requests, RequestFactory requestSender,
	    ConfigStore eventSink, boolean isWorkerThreadEnabled) {
	super(settings, account, properties, enteredRooms, statusListeners, roomListeners,
		messageListeners, requests, requestSender, eventSink,
		isWorkerThreadEnabled);
    }

    @Override
    public final void process(final Packet packet) {
	super.process(packet);
	if (packet instanceof RoomChannelInfoNotify) {
	    String ip = ((RoomChannelInfoNotify) packet).getIp();
	    if (TextUtils.isEmpty(ip))
		return;
	} else if (packet instanceof EnterHostRoomReq) {
	    // A request packet reaching this point is reported to every room listener with code 304,
	    // using the RoomHolder attached to that request.
	    eventSink.post(new ErrorNotifyTask(this, packet));
	} else if (packet instanceof EnterHostRoomResp) {
	    final EnterHostRoomResp enterRoomResp = (EnterHostRoomResp) packet;
	    // The RoomHolder comes from the request this response answers, reached through getParent,
	    // so the parent must be set and must carry that attachment or this cast and dereference
	    // fail.
	    final RoomHolder room = (RoomHolder) enterRoomResp.getParent()
		    .getAttachment();
	    int code;
	    // Status is 0 only after a successful decrypt. Any other status drops the room's entry
	    // and reports 304.
	    if (packet.getStatus() != 0) {
		synchronized (enteredRooms) {
		    enteredRooms.remove(room.room.getId());
		}
		code = 304;
	    } else {
		// mapErrorCode turns the server's result code into the listener code; 0 means entered, and
		// the table follows it: an entry is added on 0 and removed otherwise.
		code = mapErrorCode(enterRoomResp.getResultCode());
		if (code == 0) {
		    synchronized (enteredRooms) {
			// An existing entry is kept, so a repeated success response does not replace
			// the first RoomHolder.
			if (enteredRooms.get(enterRoomResp.getRoomId()) == null) {
			    enteredRooms.put(enterRoomResp.getRoomId(), room);
			}
		    }
		} else {
		    synchronized (enteredRooms) {
			enteredRooms.remove(enterRoomResp.getRoomId());
		    }
		}
	    }
	    final int resultCode = code;
	    eventSink.post(new ResultNotifyTask(this, room, enterRoomResp, resultCode));
	} else if (packet instanceof GetOnlineNumResp) {
	    final GetOnlineNumResp $packet = (GetOnlineNumResp) packet;
	    // A nonzero error code ends processing without telling any listener.
	    if ($packet.getErrorCode() != 0) {
		return;
	    }
	    eventSink.post(new OnlineNumNotifyTask(this, $packet));
	} else if (packet instanceof CustomMsgNotify) {
	    try {
		final CustomMsgNotify $packet = (CustomMsgNotify) packet;
		// only category 1 messages are handled
		final int cclass = $packet.getCategory();
		if (cclass != 1) {
		    return;
		}
		long msgType = $packet.getMsgType();
		if (msgType == 0) {
		    // A missing key or malformed content throws JSONException, which the catch below
		    // prints, so no task is posted for that message.
		    JSONObject obj = new JSONObject($packet.getContent());
		    final int state = obj.getInt("state");
		    switch (state) {
		    case 0:
			eventSink
				.post(new RoomStateNotifyTask(
					this));
			break;
		    // For content {"state":1,"hostId":5,"appId":7,"hostNickname":"a"} the task gets appId
		    // 7, name "a" and hostId 5, in that argument order.
		    case 1: {
			final long hostId = obj.getLong("hostId");
			final long appId = obj.getLong("appId");
			final String hostName = obj.getString("hostNickname");
			eventSink
				.post(new HostInfoNotifyTask(
					this, appId,
					hostName, hostId));
			break;
		    }

		    // Any other state is ignored, and a msgType other than 0, 1, 2 or 3 posts nothing.
		    default:
			break;
		    }
		} else if (msgType == 1) {
		    JSONObject obj = new JSONObject($packet.getContent());
		    eventSink.post(new JsonMsgNotifyTask(this,
			    $packet, obj));
		} else if (msgType == 3) {
		    eventSink.post(new RawMsgNotifyTask(this,
			    $packet));
		} else if (msgType == 2) {
		    JSONObject obj = new JSONObject($packet.getContent());
		    final long hostId = obj.getLong("hostId");
		    final long appId = obj.getLong("appId");
		    final long heartCount = obj.getLong("heartCount");

		    eventSink
			    .post(new HeartCountNotifyTask(this,
				    appId, hostId, heartCount));
		}
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }
}
