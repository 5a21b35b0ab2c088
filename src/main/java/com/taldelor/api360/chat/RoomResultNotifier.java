/*
 * Runnable that calls onRoomEvent with code 0 on each room listener for the room in its
 * RoomHolder, taking the app key and uid from the handler's account. It keeps the roomListeners
 * lock throughout the loop and prints any listener exception, so one failing listener does not
 * block the rest.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;

import java.util.Iterator;

final class RoomResultNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final RoomHolder roomHolder;

  RoomResultNotifier(ChatHandler paramNetClient, RoomHolder paramGroupHolder)
  {
    this.handler = paramNetClient;
    this.roomHolder = paramGroupHolder;
  }

  @Override
  public final void run() {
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
