package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The answer to EnterRoomReq. The result is the room's channel id.
 */
public final class EnterRoomResp extends RoomResultPacket {
    public EnterRoomResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public long getResult() {
	return channelId;
    }
}
