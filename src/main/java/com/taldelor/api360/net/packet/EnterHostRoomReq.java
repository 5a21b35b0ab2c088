package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Enters a host room (the room id); answered by EnterHostRoomResp, and the server pushes the
 * room's online count.
 */
public final class EnterHostRoomReq extends RoomIdPacket {
    public EnterHostRoomReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
