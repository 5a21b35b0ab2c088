/*
 * Shared body layout for relayed chat messages: setMessage fills the fields before sending, write
 * lays them out, and read restores them in the same order from a received body.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.protocol.MessageType;

import java.nio.ByteBuffer;

/**
 * A message the server relays: its server id, date (seconds, the packet's timestamp), the
 * sender's id and name (the sender's account), the kind and the body as the sender sent them.
 */
abstract class ChatMsgPacket extends WirePacket {
    private long messageId;
    private String senderId;
    private String senderName;
    private MessageType messageType;
    private byte[] content;

    ChatMsgPacket(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public final void setMessage(long messageId, long date, String senderId, String senderName,
	    MessageType messageType, byte[] content) {
	this.messageId = messageId;
	setTimestamp(date);
	this.senderId = senderId;
	this.senderName = senderName;
	this.messageType = messageType;
	this.content = content;
    }

    public final long getMessageId() {
	return messageId;
    }

    public final String getSenderId() {
	return senderId;
    }

    public final String getSenderName() {
	return senderName;
    }

    public final MessageType getMessageType() {
	return messageType;
    }

    public final byte[] getContent() {
	return content;
    }

    @Override
    public int getBodySize() {
	// The 17 fixed bytes are the 8-byte id, the 8-byte timestamp and the 1-byte kind; the variable
	// fields add whatever size gives for each.
	return 17 + size(senderId) + size(senderName) + size(content);
    }

    @Override
    void write(ByteBuffer out) {
	out.putLong(messageId);
	out.putLong(getTimestamp());
	put(out, senderId);
	put(out, senderName);
	// The kind goes out as its ordinal, so reordering MessageType changes the value on the wire.
	out.put((byte) messageType.ordinal());
	put(out, content);
    }

    @Override
    void read() {
	// Must follow write's order field by field, or every later field is read from the wrong
	// offset.
	messageId = readLong();
	setTimestamp(readLong());
	senderId = readShortString();
	senderName = readShortString();
	messageType = readMessageType();
	content = readData();
    }
}
