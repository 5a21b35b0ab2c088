/*
 * Runnable that reports the room held in its RoomHolder through onRoomEvent, reading the app key
 * and uid from the handler's account. It holds the roomListeners lock for the entire loop, so
 * listener changes wait until it ends. A listener that throws only has its stack trace printed,
 * and the remaining listeners are still called.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.RoomListener;

import java.util.Iterator;

/**
 * Sends onRoomEvent with code 0 for a room left when the connection was lost, to every room
 * listener.
 */
final class ConnectionLostRoomNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final RoomHolder roomHolder;

  ConnectionLostRoomNotifier(ChatHandler paramNetClient, RoomHolder paramGroupHolder)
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
