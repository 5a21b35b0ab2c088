package com.taldelor.qihoo.audio;

import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.Room;

/**
 * The chat window's listener on ChatRoomManager, called on the main thread.
 */
public interface RoomListener {

	/** success false: loading failed and is tried again in 10 s; the other values are then null. */
	void onInitFinished(boolean success, String userId, Room commonRoom, Room worldRoom);

	void onRoomError(Long roomId);

	/** A message's send status changed. */
	void onMessageUpdated();

	/** type 1: a room message; 0: a private message, already stored. */
	void onNewMessage(ChatMessage message, int type);
}
