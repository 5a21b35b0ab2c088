package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Enters a room (the room id); answered by EnterRoomResp.
 */
public final class EnterRoomReq extends RoomIdPacket {
    public EnterRoomReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
