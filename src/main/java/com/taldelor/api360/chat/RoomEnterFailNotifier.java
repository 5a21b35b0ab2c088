/*
 * Runnable that reports code 304 and null text through onRoomEventWithText for the room in the
 * packet's attachment. Unlike ResultNotifier, it reads the RoomHolder from the packet itself
 * rather than its parent. The loop holds the roomListeners lock and prints any exception,
 * including a failed cast, before moving on.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.RoomListener;

import java.util.Iterator;

final class RoomEnterFailNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final Packet packet;

  RoomEnterFailNotifier(ChatHandler paramNetClient, Packet paramPacket)
  {
    this.handler = paramNetClient;
    this.packet = paramPacket;
  }

  @Override
  public final void run() {
    synchronized (this.handler.roomListeners) {
      Iterator localIterator = this.handler.roomListeners.iterator();
      while (localIterator.hasNext()) {
        RoomListener localTaldelorRoomListener = (RoomListener)localIterator.next();
        try {
          localTaldelorRoomListener.onRoomEventWithText(this.handler.account.getAppKey(), this.handler.account.getUid(), ((RoomHolder)this.packet.getAttachment()).room, null, 304);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
