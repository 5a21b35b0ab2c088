/*
 * Runnable that reports a fixed status code of 304 for one message through onMessageStatus to each
 * message listener. It locks the handler's messageListeners while looping and takes the app key
 * and uid from the handler's account. Any listener exception is printed before the next listener
 * is called.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.MessageListener;
import com.taldelor.api360.model.Message2;

import java.util.Iterator;

final class MessageFailNotifier
  implements Runnable
{
  private ChatHandler handler;
  private final Message2 message;

  MessageFailNotifier(ChatHandler paramNetClient, Message2 paramTaldelorMessage)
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
          localMessageListener.onMessageStatus(this.handler.account.getAppKey(), this.handler.account.getUid(), this.message, 304);
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
