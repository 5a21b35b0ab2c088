package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;

import java.nio.ByteBuffer;

/**
 * The answer to UserLoginReq: the result code and, on success, the account the server gave the
 * user ("id:host:port", the form Endpoint.getKey reads).
 */
public final class UserLoginResp extends WirePacket {
    private int resultCode;
    private String account;

    public UserLoginResp(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    public void setResult(int resultCode, String account) {
	this.resultCode = resultCode;
	this.account = account;
    }

    public int getResultCode() {
	return resultCode;
    }

    public String getAccount() {
	return account;
    }

    @Override
    public int getBodySize() {
	return 4 + size(account);
    }

    @Override
    void write(ByteBuffer out) {
	out.putInt(resultCode);
	put(out, account);
    }

    @Override
    void read() {
	resultCode = (int) readInt();
	account = readShortString();
    }
}
