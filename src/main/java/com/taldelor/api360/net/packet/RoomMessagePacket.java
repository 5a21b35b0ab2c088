package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * A room message the server relays to the room's members: the room id, then the message.
 */
public final class RoomMessagePacket extends ChatMsgPacket {
    private long roomId;

    public RoomMessagePacket(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public long getRoomId() {
	return roomId;
    }

    public void setRoomId(long roomId) {
	this.roomId = roomId;
    }

    @Override
    public int getBodySize() {
	return 8 + super.getBodySize();
    }

    @Override
    void write(ByteBuffer out) {
	out.putLong(roomId);
	super.write(out);
    }

    @Override
    void read() {
	roomId = readLong();
	super.read();
    }
}
