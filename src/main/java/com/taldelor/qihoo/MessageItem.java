package com.taldelor.qihoo;

import com.taldelor.qihoo.model.ChatMessage;

/**
 * A row of the chat window's message list, bound again to each message it shows.
 */
public interface MessageItem {

	void setMessage(ChatMessage item);
}
