/*
 * Runnable for message status in which the caller chooses the code, unlike MessageFailNotifier's
 * fixed 304. Under the messageListeners lock it calls onMessageStatus on each listener with the
 * account's app key and uid, the message and the stored code. Any exception a listener throws is
 * printed and the loop moves on.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.MessageListener;
import com.taldelor.api360.model.Message2;

import java.util.Iterator;

/**
 * Reports a status code for one message to every message listener of the handler.
 */
final class MessageStatusNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final Message2 message;
  private final int code;

  MessageStatusNotifier(ChatHandler paramNetClient, Message2 paramTaldelorMessage, int paramInt)
  {
    this.handler = paramNetClient;
    this.message = paramTaldelorMessage;
    this.code = paramInt;
  }

  @Override
  public final void run() {
    synchronized (this.handler.messageListeners) {
      Iterator localIterator = this.handler.messageListeners.iterator();
      while (localIterator.hasNext()) {
        MessageListener localMessageListener = (MessageListener)localIterator.next();
        try {
          localMessageListener.onMessageStatus(this.handler.account.getAppKey(), this.handler.account.getUid(), this.message, this.code);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
