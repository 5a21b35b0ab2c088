/*
 * Client variant for host rooms. It reuses BaseRoomClient but swaps the endpoint for a
 * ResponseDispatcher built over the same shared collections, and it enters rooms with the
 * host-room packet.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.core.Callbacks;
import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.packet.EnterHostRoomReq;

public final class HostRoomClient 
  extends BaseRoomClient {
  public HostRoomClient(AppContext appContext, String appKey, String uid, Callbacks callbacks, ConfigStore configStore, RequestFactory executor, ConfigStore settings, boolean isWorkerThreadEnabled) {
    // The worker-thread flag is passed as false here and to the dispatcher, whatever the caller
    // supplied.
    super(appContext, appKey, uid, callbacks, configStore, executor, settings, false);
    setNetClient(new ResponseDispatcher(appContext, this, callbacks, this.enteredRooms, this.statusListeners, this.roomListeners, this.messageListeners, this.requests, executor, configStore, false));
  }

  @Override
  public final void enterRoom(Room room) {
    // There is no id check, unlike the base enterRoom; a null room throws NullPointerException at
    // getId.
    EnterHostRoomReq localEnterHostRoomReq = (EnterHostRoomReq)PacketType.C2U_REQ_ENTER_HOST_ROOM_API.copy();
    localEnterHostRoomReq.setRoomId(room.getId());
    RoomHolder localGroupHolder = new RoomHolder();
    localGroupHolder.room=room;
    localEnterHostRoomReq.setAttachment(localGroupHolder);
    this.netClient.handle(localEnterHostRoomReq);
  }
}
