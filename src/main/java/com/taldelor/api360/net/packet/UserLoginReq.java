/*
 * Carries only the user name, as length-prefixed UTF-8 text. setUsername fills it, write puts it
 * during encode, and read takes it back on decrypt.
 */
package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * The second step of a login: the user name to log in as.
 */
public final class UserLoginReq extends WirePacket {
    private String username;

    public UserLoginReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public void setUsername(String username) {
	this.username = username;
    }

    public String getUsername() {
	return username;
    }

    @Override
    public int getBodySize() {
	// Two length bytes plus the encoded bytes of the name, exactly as put writes them.
	return size(username);
    }

    @Override
    void write(ByteBuffer out) {
	put(out, username);
    }

    @Override
    void read() {
	username = readShortString();
    }
}
