/*
 * Runnable that reports code 0 through onRoomEvent to each room listener, under the roomListeners
 * lock. The room comes from the RoomHolder attached to the packet's parent, the kind of attachment
 * enterRoom and leaveRoom set. If that attachment is missing or of another type, the exception is
 * caught and printed for each listener.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.net.Packet;

import java.util.Iterator;

final class ResultNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final Packet packet;

  ResultNotifier(ChatHandler paramNetClient, Packet paramPacket)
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
          localTaldelorRoomListener.onRoomEvent(this.handler.account.getAppKey(), this.handler.account.getUid(), ((RoomHolder)this.packet.getParent().getAttachment()).room, 0);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
