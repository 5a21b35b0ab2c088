/*
 * Adds nothing to SendResultPacket; a private send is answered with the same 20-byte result code,
 * id and date.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The answer to ShortMsgReq.
 */
public final class ShortMsgResp extends SendResultPacket {
    public ShortMsgResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }
}
