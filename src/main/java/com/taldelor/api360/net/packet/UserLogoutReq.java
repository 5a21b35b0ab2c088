package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Ends the session; the server answers UserLogoutResp and closes the connection. No body.
 */
public final class UserLogoutReq extends WirePacket {
    public UserLogoutReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
