package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.protocol.MessageType;

import java.nio.ByteBuffer;

/**
 * Sends a private message to an account ("id:host:port"); answered by ShortMsgResp.
 */
public final class ShortMsgReq extends WirePacket {
    private String account;
    private MessageType messageType;
    private byte[] content;

    public ShortMsgReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    /** With extra data the body is sent in the MIX layout of its kind (see WirePacket.mixType). */
    public void setMessage(String account, MessageType messageType, byte[] content, byte[] extra) {
	this.account = account;
	this.messageType = mixType(messageType, extra);
	this.content = mixBody(messageType, content, extra);
    }

    public String getAccount() {
	return account;
    }

    public MessageType getMessageType() {
	return messageType;
    }

    public byte[] getContent() {
	return content;
    }

    @Override
    public int getBodySize() {
	return size(account) + 1 + size(content);
    }

    @Override
    void write(ByteBuffer out) {
	put(out, account);
	out.put((byte) messageType.ordinal());
	put(out, content);
    }

    @Override
    void read() {
	account = readShortString();
	messageType = readMessageType();
	content = readData();
    }
}
