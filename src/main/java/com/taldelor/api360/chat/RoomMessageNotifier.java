/*
 * Delivers a message list and a status code through onMessageList to the message listeners of the
 * query's client. If the query's future was cancelled before run, nothing is delivered. Otherwise
 * each listener is called with the client's app key and uid, and an exception from one is printed
 * without stopping the others.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.MessageListener;

import java.util.ArrayList;
import java.util.Iterator;

final class RoomMessageNotifier
  implements Runnable
{
  private QueryRequest request;
  private final ArrayList messages;
  private final int code;

  RoomMessageNotifier(QueryRequest paramQueryRequest, ArrayList paramArrayList, int paramInt)
  {
    this.request = paramQueryRequest;
    this.messages = paramArrayList;
    this.code = paramInt;
  }

  @Override
  public final void run()
  {
    if (this.request.getFuture().isCancelled())
      return;
    Iterator localIterator = this.request.client.messageListeners.iterator();
    while (localIterator.hasNext()) {
      MessageListener localMessageListener = (MessageListener)localIterator.next();
      try {
        localMessageListener.onMessageList(this.request.client.appKey, this.request.client.uid, this.messages, this.code);
      }
      catch (Exception localException) {
        localException.printStackTrace();
      }
    }
  }
}
