package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.protocol.MessageType;

import java.nio.ByteBuffer;

/**
 * Sends a message to a room; answered by RoomSendMsgResp.
 */
public final class RoomSendMsgReq extends RoomIdPacket {
    private MessageType messageType;
    private byte[] content;

    public RoomSendMsgReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    /** With extra data the body is sent in the MIX layout of its kind (see WirePacket.mixType). */
    public void setMessage(long roomId, MessageType messageType, byte[] content, byte[] extra) {
	setRoomId(roomId);
	this.messageType = mixType(messageType, extra);
	this.content = mixBody(messageType, content, extra);
    }

    public MessageType getMessageType() {
	return messageType;
    }

    public byte[] getContent() {
	return content;
    }

    @Override
    public int getBodySize() {
	return super.getBodySize() + 1 + size(content);
    }

    @Override
    void write(ByteBuffer out) {
	super.write(out);
	out.put((byte) messageType.ordinal());
	put(out, content);
    }

    @Override
    void read() {
	super.read();
	messageType = readMessageType();
	content = readData();
    }
}
