package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The answer to LeaveRoomReq: the room left.
 */
public final class LeaveRoomResp extends RoomIdPacket {
    public LeaveRoomResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }
}
