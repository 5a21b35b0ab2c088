/*
 * Carries a message receipt as a fixed 9-byte body. setReceipt fills the fields, WirePacket.encode
 * sizes its buffer from getBodySize and calls write, and decrypt calls read once the body is in
 * the clear.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * The receipt for a received message: its kind (0 private, 1 room) and its server id.
 */
public final class MsgReceiptNotify extends WirePacket {
    private byte receiptType;
    private long messageId;

    public MsgReceiptNotify(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public void setReceipt(byte receiptType, long messageId) {
	this.receiptType = receiptType;
	this.messageId = messageId;
    }

    public byte getReceiptType() {
	return receiptType;
    }

    public long getMessageId() {
	return messageId;
    }

    @Override
    public int getBodySize() {
	// One byte for the kind plus eight for the id, the exact count that write puts.
	return 9;
    }

    @Override
    void write(ByteBuffer out) {
	out.put(receiptType);
	out.putLong(messageId);
    }

    @Override
    void read() {
	// The kind is taken as a signed byte straight from the buffer with no range check, so any
	// value is accepted.
	receiptType = getByteBuffer().get();
	messageId = readLong();
    }
}
