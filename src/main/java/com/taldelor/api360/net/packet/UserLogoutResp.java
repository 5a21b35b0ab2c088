/*
 * Adds no fields and keeps WirePacket's empty write and read, so it encodes no body fields of its
 * own.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

/**
 * The answer to UserLogoutReq. No body.
 */
public final class UserLogoutResp extends WirePacket {
    public UserLogoutResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp,
	    byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }
}
