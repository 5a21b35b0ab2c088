package com.taldelor.api360.net.events.status;

import com.taldelor.api360.net.Packet;

/**
 * The session ended and is not resumed: 303 when another login of the same user forced it out,
 * 0 after logout.
 */
public final class DisconnectPacket extends Packet {
    private final int reasonCode;

    public DisconnectPacket(int reasonCode) {
	this.reasonCode = reasonCode;
    }

    public int getReasonCode() {
	return reasonCode;
    }
}
