package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * A room's online count, pushed when a host room is entered: the error code (0 when the count is
 * valid), the room id and the count.
 */
public final class GetOnlineNumResp extends WirePacket {
    private int errorCode;
    private long roomId;
    private long onlineNum;

    public GetOnlineNumResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp,
	    byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public void setOnlineNum(int errorCode, long roomId, long onlineNum) {
	this.errorCode = errorCode;
	this.roomId = roomId;
	this.onlineNum = onlineNum;
    }

    public int getErrorCode() {
	return errorCode;
    }

    public long getRoomId() {
	return roomId;
    }

    public long getOnlineNum() {
	return onlineNum;
    }

    @Override
    public int getBodySize() {
	return 20;
    }

    @Override
    void write(ByteBuffer out) {
	out.putInt(errorCode);
	out.putLong(roomId);
	out.putLong(onlineNum);
    }

    @Override
    void read() {
	errorCode = (int) readInt();
	roomId = readLong();
	onlineNum = readLong();
    }
}
