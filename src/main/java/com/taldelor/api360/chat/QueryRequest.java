package com.taldelor.api360.chat;

import com.taldelor.api360.model.Message2;
import com.taldelor.api360.net.request.GetOfflineMsgListRequest;

import java.util.ArrayList;

/**
 * The client's offline message query: the list goes to its message listeners on the main thread.
 */
final class QueryRequest extends GetOfflineMsgListRequest {
    final BaseRoomClient client;

    QueryRequest(BaseRoomClient client) {
        this.client = client;
    }

    @Override
    public void deliver(ArrayList<Message2> response, int errorCode) {
        // Waits, as the base class does, until the client has set the future the notifier reads.
        synchronized (this) {
            client.configStore.post(new RoomMessageNotifier(this, response, errorCode));
        }
    }
}
