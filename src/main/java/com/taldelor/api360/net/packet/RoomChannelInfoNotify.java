package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The address of a room's media channel: its IP as text. The client only reads it.
 */
public final class RoomChannelInfoNotify extends WirePacket {
    private String ip;

    public RoomChannelInfoNotify(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public String getIp() {
	return ip;
    }

    @Override
    void read() {
	ip = readShortString();
    }
}
