/*
 * Declares the per-user chat client a game drives: connecting to a server address, logging out,
 * adding and clearing status, message and room listeners, entering and leaving rooms, and sending
 * messages. Downloads and offline message loads run as requests that hand back a ResultFuture.
 */
package com.taldelor.api360;

import com.taldelor.api360.model.ChatType;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.ResultFuture;

/** The chat client a game uses; ClientFactory creates it. */
public interface RoomApi {
    String getUid();

    void connect(String address);

    void logout();

    void addStatusListener(StatusListener listener);

    void addMessageListener(MessageListener listener);

    void addRoomListener(RoomListener listener);

    void enterRoom(Room room);

    void leaveRoom(Room room);

    void sendMessage(Message2 message);

    ResultFuture download(String url, String path, byte[] header, Callback callback);

    ResultFuture loadMessages(ChatType type, String sessionId, int count);

    void clearStatusListeners();

    void clearMessageListeners();

    void clearRoomListeners();

    void clearRequests();
}
