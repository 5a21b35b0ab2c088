/*
 * Runnable that carries a disconnect code to status listeners, with the app key and uid read from
 * the handler's account. The whole pass runs under the statusListeners lock, so adding or clearing
 * status listeners waits until it ends. An exception from one listener is printed and does not
 * stop the rest.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.StatusListener;

import java.util.Iterator;

/**
 * Sends onDisconnected with the given code to every status listener of the handler.
 */
final class ClientStopNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final int code;

  ClientStopNotifier(ChatHandler paramNetClient, int paramInt)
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
          localTaldelorStatusListener.onDisconnected(this.handler.account.getAppKey(), this.handler.account.getUid(), this.code);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
