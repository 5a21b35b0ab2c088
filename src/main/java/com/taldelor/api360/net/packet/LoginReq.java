package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.types.LoginMode;

import java.nio.ByteBuffer;

/**
 * The first step of a login, in the clear: the app key, the client's platform and version, and
 * the heartbeat interval (ms) after which the server expects the next heartbeat.
 */
public final class LoginReq extends WirePacket {
    private String appKey;
    private LoginMode mode;
    private String version;
    private int heartbeat;

    public LoginReq(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    public void setLogin(String appKey, LoginMode mode, String version, int heartbeat) {
	this.appKey = appKey;
	this.mode = mode;
	this.version = version;
	this.heartbeat = heartbeat;
    }

    public String getAppKey() {
	return appKey;
    }

    public LoginMode getMode() {
	return mode;
    }

    public String getVersion() {
	return version;
    }

    public int getHeartbeat() {
	return heartbeat;
    }

    @Override
    public int getBodySize() {
	return size(appKey) + 1 + size(version) + 4;
    }

    @Override
    void write(ByteBuffer out) {
	put(out, appKey);
	out.put((byte) mode.ordinal());
	put(out, version);
	out.putInt(heartbeat);
    }

    @Override
    void read() {
	appKey = readShortString();
	mode = LoginMode.values()[readUnsignedByte()];
	version = readShortString();
	heartbeat = (int) readInt();
    }
}
