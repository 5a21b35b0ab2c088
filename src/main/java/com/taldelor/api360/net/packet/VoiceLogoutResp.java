package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Voice-channel packet; this client neither sends nor reads it, so it has no body here.
 */
public final class VoiceLogoutResp extends Packet {
    public VoiceLogoutResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp,
	    byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }
}
