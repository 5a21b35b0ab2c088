package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Tells a session that a newer login of the same user replaced it; the server then closes it. No
 * body.
 */
public final class ForceLogoutNotify extends WirePacket {
    public ForceLogoutNotify(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
