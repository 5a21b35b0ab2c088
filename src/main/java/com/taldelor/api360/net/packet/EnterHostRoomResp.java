package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The answer to EnterHostRoomReq, with the room's channel id.
 */
public final class EnterHostRoomResp extends RoomResultPacket {
    public EnterHostRoomResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp,
	    byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public long getChannelId() {
	return channelId;
    }
}
