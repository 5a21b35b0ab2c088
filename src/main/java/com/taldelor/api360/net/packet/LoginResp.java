package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * The answer to LoginReq: the result code and, on success, the 8-byte key that encrypts the
 * session's packets from then on. The session id is in the frame header.
 */
public final class LoginResp extends WirePacket {
    private int resultCode;
    private byte[] sessionKey = new byte[0];

    public LoginResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public void setResult(int resultCode, byte[] sessionKey) {
	this.resultCode = resultCode;
	this.sessionKey = sessionKey;
    }

    public int getResultCode() {
	return resultCode;
    }

    public byte[] getSessionKey() {
	return sessionKey;
    }

    @Override
    public int getBodySize() {
	return 5 + sessionKey.length;
    }

    @Override
    void write(ByteBuffer out) {
	out.putInt(resultCode);
	out.put((byte) sessionKey.length);
	out.put(sessionKey);
    }

    @Override
    void read() {
	resultCode = (int) readInt();
	sessionKey = readBytes(readUnsignedByte());
    }
}
