/*
 * Runnable that calls onRoomListEvent on each room listener with the stored room, a new empty list
 * and code 304, while holding the roomListeners lock. The stored int goes in the page position of
 * the call, so a value of 2 arrives as page 2. Exceptions are printed for each listener.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;
import com.taldelor.api360.model.Room;

import java.util.ArrayList;
import java.util.Iterator;

final class RoomListNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final Room room;
  private final int code;

  RoomListNotifier(ChatHandler paramNetClient, Room paramGroup, int paramInt)
  {
    this.handler = paramNetClient;
    this.room = paramGroup;
    this.code = paramInt;
  }

  @Override
  public final void run() {
    synchronized (this.handler.roomListeners) {
      Iterator localIterator = this.handler.roomListeners.iterator();
      while (localIterator.hasNext()) {
        RoomListener localTaldelorRoomListener = (RoomListener)localIterator.next();
        try {
          localTaldelorRoomListener.onRoomListEvent(this.handler.account.getAppKey(), this.handler.account.getUid(), this.room, this.code, new ArrayList(), 304);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
