package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * A custom message pushed to a host room: the room id, its category, its type (ResponseDispatcher
 * reads 0 room state, 1 JSON, 2 heart count, 3 raw) and its text content.
 */
public final class CustomMsgNotify extends WirePacket {
    private long roomId;
    private int category;
    private long msgType;
    private String content;

    public CustomMsgNotify(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public void setMessage(long roomId, int category, long msgType, String content) {
	this.roomId = roomId;
	this.category = category;
	this.msgType = msgType;
	this.content = content;
    }

    public long getRoomId() {
	return roomId;
    }

    public int getCategory() {
	return category;
    }

    public long getMsgType() {
	return msgType;
    }

    public String getContent() {
	return content;
    }

    @Override
    public int getBodySize() {
	return 20 + size(content);
    }

    @Override
    void write(ByteBuffer out) {
	out.putLong(roomId);
	out.putInt(category);
	out.putLong(msgType);
	put(out, content);
    }

    @Override
    void read() {
	roomId = readLong();
	category = (int) readInt();
	msgType = readLong();
	content = readShortString();
    }
}
