package com.taldelor.api360;

import com.taldelor.api360.model.Room;

import java.util.List;

/** Room events: enter results with a text, leave results, room lists. Called on the main thread. */
public interface RoomListener {
    void onRoomEventWithText(String appKey, String uid, Room room, String text, int code);

    void onRoomEvent(String appKey, String uid, Room room, int code);

    void onRoomListEvent(String appKey, String uid, Room room, int page, List list, int code);
}
