/*
 * Shares the room id field and its 8-byte encoding among room packets. Subclasses call super.write
 * and super.read before their own fields, so the id always leads the body.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * A packet whose body starts with the 64-bit room id.
 */
abstract class RoomIdPacket extends WirePacket {
    private long roomId;

    RoomIdPacket(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    RoomIdPacket(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public final long getRoomId() {
	return roomId;
    }

    public final void setRoomId(long roomId) {
	this.roomId = roomId;
    }

    @Override
    public int getBodySize() {
	// Subclasses add the sizes of their own fields to these 8 bytes of the id.
	return 8;
    }

    @Override
    void write(ByteBuffer out) {
	out.putLong(roomId);
    }

    @Override
    void read() {
	roomId = readLong();
    }
}
