package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The heartbeat: sent by the client every LoginClient.heartbeatInterval ms, and answered by the
 * server with the same packet and serial. No body.
 */
public final class ClientOnlineNotify extends WirePacket {
    public ClientOnlineNotify(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp,
	    byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }
}
