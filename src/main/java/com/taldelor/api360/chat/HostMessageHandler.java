/*
 * Examines an EntNoticePacket's first name and its ids once for each entry in the handler's
 * requests list, while holding that list's lock. For each entry it reads the account's app key and
 * uid and builds a UserTarget from the name prefix and full name. It also builds a Room when the
 * second id is nonzero.
 */
package com.taldelor.api360.chat;

import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.packet.EntNoticePacket;

import java.util.Iterator;

/**
 * Runnable that handles an EntNoticePacket while holding the handler's requests lock.
 */
final class HostMessageHandler
  implements Runnable
{
  private ChatHandler handler;
  private final EntNoticePacket message;

  HostMessageHandler(ChatHandler paramNetClient, EntNoticePacket paramSystemNoticePacket)
  {
    this.handler = paramNetClient;
    this.message = paramSystemNoticePacket;
  }

  @Override
  public final void run() {
    synchronized (this.handler.requests) {
      // getNames() must have an element. A name of ":" splits to an empty array, so indexing
      // throws and the catch falls back to ":"; "a:b" yields "a".
      String[] nameParts = this.message.getNames()[0].split(":");
      String str;
      // Part before ':' if present, otherwise the whole name.
      try {
        str = nameParts[0];
      }
      catch (Exception localException) {
        str = this.message.getNames()[0];
      }
      Iterator localIterator = this.handler.requests.iterator();
      while (localIterator.hasNext()) {
        localIterator.next();
        // An exception for one entry, such as an ids array shorter than two, is printed and the
        // loop continues.
        try {
          this.handler.account.getAppKey();
          this.handler.account.getUid();
          new UserTarget(str, this.message.getNames()[0]);
          this.message.getIds();
          if (this.message.getIds()[1] != 0L)
            new Room(this.message.getIds()[1]);
          this.message.getIds();
        }
        catch (Exception localException) {
          localException.printStackTrace();
        }
      }
    }
  }
}
