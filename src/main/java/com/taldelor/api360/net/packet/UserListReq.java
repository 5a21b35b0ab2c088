package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.protocol.CryptMode;

/**
 * Asks for a page of a room's member list. Nothing sends it yet, so it has no body here.
 */
public final class UserListReq extends Packet {
    public UserListReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }
}
