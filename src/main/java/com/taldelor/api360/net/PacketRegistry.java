package com.taldelor.api360.net;

import java.util.HashMap;

/**
 * PacketType's lookup maps: service name (the packet's payload tag) to command id to type. They
 * live here because an enum's constructors cannot reach the enum's own static fields.
 */
final class PacketRegistry {
    static final HashMap<String, HashMap<Integer, PacketType>> packetMaps =
	    new HashMap<String, HashMap<Integer, PacketType>>();

    private PacketRegistry() {
    }
}
