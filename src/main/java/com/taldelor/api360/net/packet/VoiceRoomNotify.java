package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Voice-channel packet; this client neither sends nor reads it, so it has no body here.
 */
public final class VoiceRoomNotify extends Packet {
    public VoiceRoomNotify(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
