package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Leaves a room (the room id); answered by LeaveRoomResp.
 */
public final class LeaveRoomReq extends RoomIdPacket {
    public LeaveRoomReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
