package com.taldelor.qihoo.audio;

import com.taldelor.qihoo.model.ChatMessage;

/**
 * Hands a stored private message to the window's listener, on the main thread.
 */
final class SendResultTask implements Runnable {
    private final RecordSendTask task;
    private final ChatMessage chatMessage;
    private final int targetType;

    SendResultTask(RecordSendTask task, ChatMessage chatMessage, int targetType) {
        this.task = task;
        this.chatMessage = chatMessage;
        this.targetType = targetType;
    }

    public final void run() {
        if (task.owner.roomListener != null)
            task.owner.roomListener.onNewMessage(chatMessage, targetType);
    }
}
