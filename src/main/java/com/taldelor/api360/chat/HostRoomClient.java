package com.taldelor.api360.chat;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.core.Callbacks;
import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.packet.EnterHostRoomReq;

/**
 * Client whose enterRoom sends the host-room request instead of the plain enter-room request.
 */
public final class HostRoomClient 
  extends BaseRoomClient {
  public HostRoomClient(AppContext paramAppContext, String paramString1, String paramString2, Callbacks paramCallbacks, ConfigStore paramConfigStore, RequestFactory paramRequestFactory, ConfigStore paramConfigStore2, boolean paramBoolean) {
    super(paramAppContext, paramString1, paramString2, paramCallbacks, paramConfigStore, paramRequestFactory, paramConfigStore2, false);
    // This replaces the endpoint that the superclass constructor built. Both are given the same
    // listener and request lists.
    setNetClient(new ResponseDispatcher(paramAppContext, this, paramCallbacks, this.enteredRooms, this.statusListeners, this.roomListeners, this.messageListeners, this.requests, paramRequestFactory, paramConfigStore, false));
  }

  @Override
  public final void enterRoom(Room paramGroup) {
    // The room id is not checked here, unlike the base enterRoom, so a null room fails at getId.
    EnterHostRoomReq localEnterHostRoomReq = (EnterHostRoomReq)PacketType.C2U_REQ_ENTER_HOST_ROOM_API.copy();
    localEnterHostRoomReq.setRoomId(paramGroup.getId());
    RoomHolder localGroupHolder = new RoomHolder();
    localGroupHolder.room=paramGroup;
    localEnterHostRoomReq.setAttachment(localGroupHolder);
    this.netClient.handle(localEnterHostRoomReq);
  }
}
