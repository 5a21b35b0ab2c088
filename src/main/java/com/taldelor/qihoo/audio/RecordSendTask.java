/*
 * Saves the sender's user record from the given nickname, avatar and type. It sets the message's
 * unread state from the open chat and notifies the owner about text messages. It then stores the
 * message as SUCCESS under the current user and app key. Last, it posts SendResultTask with the
 * chat message and target type.
 */
package com.taldelor.qihoo.audio;

import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;
import com.taldelor.qihoo.model.User;

final class RecordSendTask implements Runnable {

    private final int userType;
    private final ChatMessage chatMessage;
    private final String avatar;
    private final String nickname;
    final ChatRoomManager owner;
    private final Message2 message;
    private final User openChatUser;
    private final int targetType;

    RecordSendTask(ChatRoomManager owner, ChatMessage chatMessage, String nickname, String avatar, int userType,
            Message2 message, User openChatUser, int targetType) {
        this.owner = owner;
        this.chatMessage = chatMessage;
        this.nickname = nickname;
        this.avatar = avatar;
        this.userType = userType;
        this.message = message;
        this.openChatUser = openChatUser;
        this.targetType = targetType;
    }

    public final void run() {
        User record = new User();
        // The record is keyed by the chat message's sender id, while the open-chat check below
        // uses message.getSender().getId().
        record.setUserId(chatMessage.getSenderId());
        // The record's name comes from the nickname given, not from the message.
        record.setNickname(nickname);
        record.setAvatar(avatar);
        record.setUserType(userType);
        owner.userInfoCache.saveRecord(record);
        // Starts as unread. If the sender is the open chat's user, it is marked read again, and
        // a text message then gets onTextMessageRead after onNewTextMessage.
        chatMessage.setUnread(true);
        if (message instanceof TextMessage) {
            owner.onNewTextMessage((TextMessage) message);
        }
        if (openChatUser != null && message.getSender().getId().equals(openChatUser.getUserId())) {
            chatMessage.setUnread(false);
            if (message instanceof TextMessage) {
                owner.onTextMessageRead((TextMessage) message);
            }
        }
        // The unread flag passed here is false only when the sender is the open chat's user.
        owner.messageStore.insertRecord(owner.getAppKey(), owner.currentUser.getUserId(), message, chatMessage.isUnread(),
                MessageStatus.SUCCESS);
        // Posted after the insert, so SendResultTask runs with the row already stored.
        PopupRegistry.getInstance().post(new SendResultTask(this, chatMessage, targetType));
    }
}
