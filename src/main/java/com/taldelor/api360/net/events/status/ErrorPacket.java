package com.taldelor.api360.net.events.status;

import com.taldelor.api360.net.Packet;

/**
 * The result of a login, handed to the endpoint by LoginClient: 0 when the user is logged in,
 * otherwise the server's refusal or 304 when the server cannot be reached.
 */
public final class ErrorPacket extends Packet {
    private final int errorCode;

    public ErrorPacket(int errorCode) {
	this.errorCode = errorCode;
    }

    public int getErrorCode() {
	return errorCode;
    }
}
