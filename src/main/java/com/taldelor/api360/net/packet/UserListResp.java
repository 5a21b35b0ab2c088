package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.protocol.CryptMode;

/**
 * A page of a room's member list. Nothing asks for it yet, so it has no body here.
 */
public final class UserListResp extends Packet {
    public UserListResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }
}
