package com.taldelor.api360.net.events.status;

import com.taldelor.api360.net.Packet;

/**
 * The connection of a logged-in session was lost. The address is the user name the session
 * logged in with, which the endpoint logs in with again.
 */
public final class ConnectionStatusPacket extends Packet {
    private final String address;

    public ConnectionStatusPacket(String address) {
	this.address = address;
    }

    public String getAddress() {
	return address;
    }
}
