package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Asks for a room's online count. The server pushes the count (GetOnlineNumResp) when a host room
 * is entered, so nothing sends this.
 */
public final class GetOnlineNumReq extends Packet {
    public GetOnlineNumReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
