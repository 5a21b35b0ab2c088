/*
 * Base for a packet handler bound to one address string; subclasses decide what to accept and how
 * to handle, process and reset.
 */
package com.taldelor.api360.net;

public abstract class Endpoint {
    private String address;

    public abstract boolean accept(Packet packet);

    /**
     * Needs at least three colon-separated parts: "a:b:c" gives ":b:c".
     */
    public final String getKey() {
	String[] part = address.split(":");
	StringBuilder key = new StringBuilder(":");
	key.append(part[1]).append(":").append(part[2]);

	return key.toString();
    }

    public abstract void handle(Packet packet);

    public abstract void onAddressChanged(String address);

    public abstract void process(Packet packet);

    public abstract void reset();

    public final void setAddress(String address) {
	this.address = address;
    }

    public final String getAddress() {
	return address;
    }
}
