/*
 * Runnable that delivers a registration code to status listeners while holding the statusListeners
 * lock, printing any exception a listener throws. BaseRoomClient is one possible receiver: its
 * onRegistered starts device registration and sends the machine request only for code 0.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.StatusListener;

import java.util.Iterator;

/**
 * Sends onRegistered with the given code to every status listener of the handler.
 */
final class StatusNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final int code;

  StatusNotifier(ChatHandler paramNetClient, int paramInt)
  {
    this.handler = paramNetClient;
    this.code = paramInt;
  }

  @Override
  public final void run() {
    synchronized (this.handler.statusListeners) {
      Iterator localIterator = this.handler.statusListeners.iterator();
      while (localIterator.hasNext()) {
        StatusListener localTaldelorStatusListener = (StatusListener)localIterator.next();
        try {
          localTaldelorStatusListener.onRegistered(this.handler.account.getAppKey(), this.handler.account.getUid(), this.code);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
