/*
 * Runnable that passes a room enter response to room listeners through onRoomEventWithText, under
 * the roomListeners lock. The text is "n" followed by the response's result, so a result of 5
 * becomes "n5". The code is the one given at construction, and the room comes from the holder.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.net.packet.EnterRoomResp;

import java.util.Iterator;

final class RoomNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final RoomHolder roomHolder;
  private final EnterRoomResp resp;
  private final int code;

  RoomNotifier(ChatHandler paramNetClient, RoomHolder paramGroupHolder, EnterRoomResp paramEnterGroupResp, int paramInt)
  {
    this.handler = paramNetClient;
    this.roomHolder = paramGroupHolder;
    this.resp = paramEnterGroupResp;
    this.code = paramInt;
  }

  @Override
  public final void run() {
    synchronized (this.handler.roomListeners) {
      Iterator localIterator = this.handler.roomListeners.iterator();
      while (localIterator.hasNext()) {
        RoomListener localTaldelorRoomListener = (RoomListener)localIterator.next();
        try {
          RoomHolder localGroupHolder= this.roomHolder;
          localTaldelorRoomListener.onRoomEventWithText(this.handler.account.getAppKey(), this.handler.account.getUid(), localGroupHolder.room, "n" + this.resp.getResult(), this.code);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
