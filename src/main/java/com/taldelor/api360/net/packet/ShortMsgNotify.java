package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * A private message the server relays to its recipient.
 */
public final class ShortMsgNotify extends ChatMsgPacket {
    public ShortMsgNotify(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
