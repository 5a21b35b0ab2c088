/*
 * Runnable that hands a single message to onMessage on each listener, identifying the account by
 * the handler's app key and uid. The messageListeners lock is held across the loop, so
 * addMessageListener and clearMessageListeners block until delivery finishes. A listener that
 * throws is logged and skipped.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.MessageListener;
import com.taldelor.api360.model.Message2;

import java.util.Iterator;

/**
 * Delivers one incoming message to every message listener of the handler.
 */
final class MessageNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final Message2 message;

  MessageNotifier(ChatHandler paramNetClient, Message2 paramTaldelorMessage)
  {
    this.handler = paramNetClient;
    this.message = paramTaldelorMessage;
  }

  @Override
  public final void run() {
    synchronized (this.handler.messageListeners) {
      Iterator localIterator = this.handler.messageListeners.iterator();
      while (localIterator.hasNext()) {
        MessageListener localMessageListener = (MessageListener)localIterator.next();
        try {
          localMessageListener.onMessage(this.handler.account.getAppKey(), this.handler.account.getUid(), this.message);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
