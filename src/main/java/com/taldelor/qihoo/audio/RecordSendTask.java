package com.taldelor.qihoo.audio;

import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;
import com.taldelor.qihoo.model.User;

final class RecordSendTask implements Runnable {

    private final int type;
    private final ChatMessage chatMessage;
    private final String extra;
    private final String fileName;
    final ChatRoomManager owner;
    private final Message2 message;
    private final User lastRecord;
    private final int state;

    RecordSendTask(ChatRoomManager owner, ChatMessage chatMessage, String fileName, String extra, int type,
            Message2 message, User lastRecord, int state) {
        this.owner = owner;
        this.chatMessage = chatMessage;
        this.fileName = fileName;
        this.extra = extra;
        this.type = type;
        this.message = message;
        this.lastRecord = lastRecord;
        this.state = state;
    }

    /**
     * Saves the sender's record, stores the message with status SUCCESS, then posts the result.
     */
    public final void run() {
        User record = new User();
        record.setUserId(chatMessage.getSenderId());
        // The record's name comes from fileName, not from the message.
        record.setNickname(fileName);
        record.setAvatar(extra);
        record.setUserType(type);
        owner.sender.saveRecord(record);
        // Starts as unread. If the sender id equals lastRecord's id, it is marked read again, and
        // a text message then gets onTextMessageRead after onNewTextMessage.
        chatMessage.setUnread(true);
        if (message instanceof TextMessage) {
            owner.onNewTextMessage((TextMessage) message);
        }
        if (lastRecord != null && message.getSender().getId().equals(lastRecord.getUserId())) {
            chatMessage.setUnread(false);
            if (message instanceof TextMessage) {
                owner.onTextMessageRead((TextMessage) message);
            }
        }
        owner.messageStore.insertRecord(owner.getAppKey(), owner.currentUser.getUserId(), message, chatMessage.isUnread(),
                MessageStatus.SUCCESS);
        PopupRegistry.getInstance().post(new SendResultTask(this, chatMessage, state));
    }
}
