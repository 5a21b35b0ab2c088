/*
 * Extends the room id body with a 32-bit result code and a 64-bit channel id. setResult fills all
 * three, and write and read keep the same order (id, code, channel) that getBodySize counts.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * The answer to entering a room: the room id, the server's result code and the room's channel id.
 */
abstract class RoomResultPacket extends RoomIdPacket {
    private int resultCode;
    long channelId;

    RoomResultPacket(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public final void setResult(int resultCode, long roomId, long channelId) {
	this.resultCode = resultCode;
	setRoomId(roomId);
	this.channelId = channelId;
    }

    public final int getResultCode() {
	return resultCode;
    }

    @Override
    public final int getBodySize() {
	// 8 bytes for the id from RoomIdPacket, plus 4 for the code and 8 for the channel, gives 20
	// bytes.
	return super.getBodySize() + 12;
    }

    @Override
    final void write(ByteBuffer out) {
	super.write(out);
	out.putInt(resultCode);
	out.putLong(channelId);
    }

    @Override
    final void read() {
	super.read();
	resultCode = (int) readInt();
	channelId = readLong();
    }
}
