/*
 * Acts as a second player in tests through its own SDK client. The constructor creates the client
 * for a uid, registers itself for messages and status, connects, and waits until registration
 * succeeds. enter attaches this object as room listener to either its own client or the overlay's
 * and waits for a successful entry. Every incoming message is added to received. The collections
 * are concurrent and online is volatile because SDK callbacks write them while Await.until reads
 * them.
 */
package com.taldelor.qihoo.layout;

import com.taldelor.Await;
import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.MessageListener;
import com.taldelor.api360.RoomApi;
import com.taldelor.api360.RoomListener;
import com.taldelor.api360.StatusListener;
import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.RichMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.utils.ByteText;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A second player's SDK client, talking to the overlay's user through the chat server stub. */
public final class OtherPlayer implements MessageListener, RoomListener, StatusListener {
	final String uid;
	private final RoomApi client;
	final List<Message2> received = new CopyOnWriteArrayList<Message2>();
	/**
	 * Keys are "uid/roomId" taken from the callback's uid, so one instance can track entries made
	 * by two different clients.
	 */
	private final Set<String> entered = ConcurrentHashMap.newKeySet();
	private volatile boolean online;

	public RoomApi getClient() {
		return client;
	}

	public OtherPlayer(String uid) {
		this.uid = uid;
		client = ClientFactory.getInstance().createClient(uid);
		client.addMessageListener(this);
		client.addStatusListener(this);
		client.connect(null);
		Await.until(uid + " online", () -> online);
	}

	/** Enters the room with this player's client or the overlay's, and waits for the server's yes. */
	public void enter(RoomApi with, long roomId) {
		with.addRoomListener(this);
		with.enterRoom(new Room(roomId));
		// The key uses the client's uid, matching what onRoomEventWithText records for that
		// client.
		Await.until(with.getUid() + " in room " + roomId, () -> entered.contains(with.getUid() + "/" + roomId));
	}

	public void sendText(ChatTarget to, String text, String extra) {
		TextMessage message = new TextMessage("", AppContext.getSessionId(), to, new UserTarget(uid, uid));
		message.setText(text);
		message.setExtra(ByteText.encode(extra));
		client.sendMessage(message);
	}

	public void sendRich(ChatTarget to, String json) {
		RichMessage message = new RichMessage("", AppContext.getSessionId(), to, new UserTarget(uid, uid));
		message.setContent(ByteText.encode(json));
		// The sender's uid also serves as the nickname in the extra, with code 1.
		message.setExtra(ByteText.encode("{\"code\":1,\"nickname\":\"" + uid + "\",\"avatar\":\"\",\"level\":1}"));
		client.sendMessage(message);
	}

	@Override
	public void onMessage(String appKey, String uid, Message2 message) {
		received.add(message);
	}

	@Override
	public void onMessageStatus(String appKey, String uid, Message2 message, int code) {
	}

	@Override
	public void onMessageList(String appKey, String uid, List messages, int code) {
	}

	@Override
	public void onRoomEventWithText(String appKey, String uid, Room room, String text, int code) {
		// Only code 0 counts as a successful entry; failures are not recorded.
		if (code == 0) {
			entered.add(uid + "/" + room.getId());
		}
	}

	@Override
	public void onRoomEvent(String appKey, String uid, Room room, int code) {
	}

	@Override
	public void onRoomListEvent(String appKey, String uid, Room room, int page, List list, int code) {
	}

	@Override
	public void onRegistered(String appKey, String uid, int status) {
		// Or-assignment means a later non-zero status never clears an earlier success.
		online |= status == 0;
	}

	@Override
	public void onDisconnected(String appKey, String uid, int code) {
	}
}
