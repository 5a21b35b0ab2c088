package com.taldelor.api360.net.packet;

import com.taldelor.api360.net.Message2;
import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.utils.ByteText;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A packet with a body: encode writes the fields (write) into a buffer of getBodySize() bytes of
 * its own, and decrypt reads them back (read) once the body is in the clear. Texts are a 16-bit
 * length and UTF-8 bytes, byte arrays a 32-bit length and the bytes, all little-endian.
 */
abstract class WirePacket extends Packet {
    WirePacket(int cmdId, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, cryptMode, enableEncryp, payload);
    }

    WirePacket(int cmdId, int group, CryptMode cryptMode, boolean enableEncryp, byte[] payload) {
	super(cmdId, group, cryptMode, enableEncryp, payload);
    }

    void write(ByteBuffer out) {
    }

    void read() {
    }

    /**
     * Copies of one template share its buffer, so each encode starts on a new one; the room for 8
     * bytes of padding is added here.
     */
    @Override
    public final byte[] encode() {
	reset(getCryptMode(), getSessionId(), getSerial(), new byte[getBodySize() + 8]);
	write(getByteBuffer());
	return super.encode();
    }

    /**
     * A body that does not parse leaves the packet at status 3, as a failed decrypt does.
     */
    @Override
    public final Message2 decrypt() {
	super.decrypt();
	if (getCryptMode() == CryptMode.UNECRYPT || getStatus() == 0) {
	    try {
		read();
	    } catch (RuntimeException e) {
		setStatus(3);
	    }
	}
	return this;
    }

    static int size(String text) {
	return 2 + ByteText.encode(text).length;
    }

    static int size(byte[] data) {
	return 4 + (data == null ? 0 : data.length);
    }

    static void put(ByteBuffer out, String text) {
	byte[] data = ByteText.encode(text);
	out.putShort((short) data.length);
	out.put(data);
    }

    static void put(ByteBuffer out, byte[] data) {
	out.putInt(data == null ? 0 : data.length);
	if (data != null)
	    out.put(data);
    }

    final byte[] readData() {
	return readBytes((int) readInt());
    }

    /** Values beyond the known kinds read as UNKOWN. */
    final MessageType readMessageType() {
	int value = readUnsignedByte();
	MessageType[] all = MessageType.values();
	return value < all.length ? all[value] : MessageType.UNKOWN;
    }

    /**
     * A message with extra data travels as the MIX kind of its plain kind, with the plain body and
     * the extra each after a 16-bit length, as ChatHandler.handleReceived and the offline list read
     * them. Without extra data the kind and body stay as they are.
     */
    static MessageType mixType(MessageType type, byte[] extra) {
	if (extra == null)
	    return type;
	switch (type) {
	case EMT_TEXT:
	    return MessageType.EMT_MIX_TEXT;
	case EMT_PICEX:
	    return MessageType.EMT_MIX_PICEX;
	case EMT_VOICEFILE_EX:
	    return MessageType.EMT_MIX_VOICEFILE_EX;
	case EMT_RICH_TEXT:
	    return MessageType.EMT_MIX_RICH_TEXT;
	default:
	    return type;
	}
    }

    static byte[] mixBody(MessageType type, byte[] body, byte[] extra) {
	if (body == null)
	    body = new byte[0];
	if (mixType(type, extra) == type)
	    return body;
	ByteBuffer out = ByteBuffer.allocate(4 + body.length + extra.length).order(ByteOrder.LITTLE_ENDIAN);
	out.putShort((short) body.length).put(body);
	out.putShort((short) extra.length).put(extra);
	return out.array();
    }
}
