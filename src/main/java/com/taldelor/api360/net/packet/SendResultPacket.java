/*
 * Holds the fixed-length answer shared by private and room sends. setResult fills the code, id and
 * date, write puts them as int, long and long, and read takes them back in that same order.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * The answer to sending a message: the server's result code, the id it gave the message and its
 * date (seconds).
 */
abstract class SendResultPacket extends WirePacket {
    private int resultCode;
    private long messageId;
    private long date;

    SendResultPacket(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public final void setResult(int resultCode, long messageId, long date) {
	this.resultCode = resultCode;
	this.messageId = messageId;
	this.date = date;
    }

    public final int getResultCode() {
	return resultCode;
    }

    public final long getMessageId() {
	return messageId;
    }

    public final long getDate() {
	return date;
    }

    @Override
    public final int getBodySize() {
	// 4 bytes for the code plus 8 each for the id and the date. The method is final, so subclasses
	// cannot change this layout.
	return 20;
    }

    @Override
    final void write(ByteBuffer out) {
	out.putInt(resultCode);
	out.putLong(messageId);
	out.putLong(date);
    }

    @Override
    final void read() {
	resultCode = (int) readInt();
	messageId = readLong();
	date = readLong();
    }
}
