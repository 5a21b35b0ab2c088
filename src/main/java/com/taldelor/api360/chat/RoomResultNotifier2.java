package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;

import java.util.Iterator;

/**
 * Sends onRoomEvent with code 0 for the given holder's room to every room listener.
 */
final class RoomResultNotifier2
  implements Runnable
{
  private ChatHandler handler;
  private final RoomHolder roomHolder;

  RoomResultNotifier2(ChatHandler paramNetClient, RoomHolder paramGroupHolder2)
  {
    this.handler = paramNetClient;
    this.roomHolder = paramGroupHolder2;
  }

  @Override
  public final void run() {
    // Lock the list while iterating, so add and clear calls wait. A listener exception is logged
    // and the loop continues.
    synchronized (this.handler.roomListeners) {
      Iterator localIterator = this.handler.roomListeners.iterator();
      while (localIterator.hasNext()) {
        RoomListener localTaldelorRoomListener = (RoomListener)localIterator.next();
        try {
          RoomHolder localGroupHolder = this.roomHolder;
          localTaldelorRoomListener.onRoomEvent(this.handler.account.getAppKey(), this.handler.account.getUid(), localGroupHolder.room, 0);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
