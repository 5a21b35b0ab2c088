/*
 * Holds one protocol message and its little-endian byte buffer, both for building outgoing bytes
 * and for reading incoming ones. For sending, subclasses write into the buffer, and encode returns
 * the written bytes, zero-padded to whole 8-byte blocks and encrypted with key unless the mode is
 * UNECRYPT. For receiving, reset wraps the received bytes, decrypt replaces the buffer with the
 * plaintext and records the outcome in status, and the protected read helpers consume fields in
 * order. parent and attachment let a response reach the request it answers.
 */
package com.taldelor.api360.net;

import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.Crypto;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Packet
        implements Message2, Cloneable {
    private int cmdId;
    /**
     * Set to 1 when constructed, 0 after a successful decrypt, and 3 after an encrypt or decrypt
     * failure.
     */
    private int status;
    private boolean encrypted;
    private Object attachment;
    private byte[] rawBytes;

    private CryptMode cryptMode;
    private int sessionId;
    private int serial;
    private ByteBuffer byteBuffer;

    // payload of packet
    protected byte[] payload;

    private byte[] key;

    private int group;

    private Packet parent;

    private long timestamp = 0;

    public Packet() {

	encrypted = false;
	status = 1;
    }

    /**
     * Allocates a fixed 10240-byte buffer, so an encoded message plus its padding must fit or put
     * throws BufferOverflowException.
     */
    public Packet(int cmdId, int group, CryptMode cryptMode,
	    boolean enableEncryp, byte[] payload) {
	this.group = group;

	encrypted = enableEncryp;
	status = 1;

	this.cmdId = cmdId;
	this.cryptMode = cryptMode;

	this.payload = payload;
	// set buffer.
	rawBytes = new byte[10240];
	byteBuffer = ByteBuffer.wrap(rawBytes);
	byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

	byteBuffer.clear();
    }

    /**
     * Same as above, but group stays 0.
     */
    public Packet(int cmdId, CryptMode cryptMode, boolean enableEncryp,
	    byte[] payload) {
	encrypted = enableEncryp;
	status = 1;

	this.cmdId = cmdId;
	this.cryptMode = cryptMode;

	this.payload = payload;
	// set buffer.

	rawBytes = new byte[10240];
	byteBuffer = ByteBuffer.wrap(rawBytes);
	byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

	byteBuffer.clear();
    }

    /**
     * The given array becomes rawBytes, which decrypt later decrypts whole, and the position
     * restarts at 0 for reading.
     */
    public final void reset(CryptMode mode, int sessionId, int serial, byte[] data) {
	cryptMode = mode;
	this.sessionId = sessionId;
	this.serial = serial;

	rawBytes = data;

	byteBuffer = ByteBuffer.wrap(rawBytes);

	byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

	byteBuffer.clear();
    }

    public final int getCmdId() {
	return cmdId;
    }

    public final CryptMode getCryptMode() {
	return cryptMode;
    }

    public final int getSessionId() {
	return sessionId;
    }

    public final void setSessionId(int sessionId) {
	this.sessionId = sessionId;

    }

    public final int getSerial() {
	return serial;
    }

    public final void setSerial(int serial) {
	this.serial = serial;
    }

    public byte[] encode() {
	if (cryptMode == CryptMode.UNECRYPT) {
	    // Only bytes 0 to position are returned, and clear leaves the buffer ready to be written
	    // again.
	    byte[] data = new byte[byteBuffer.position()];
	    byteBuffer.flip();
	    byteBuffer.get(data);
	    byteBuffer.clear();
	    return data;
	}
	try {
	    int pkgSize = byteBuffer.position();
	    // add 0, count % 8 == 0
	    int zeroCount = 8 - pkgSize % 8;

	    byte[] zeroPadding = new byte[zeroCount];
	    byteBuffer.put(zeroPadding);

	    byte[] data = new byte[byteBuffer.position()];
	    byteBuffer.flip();

	    byteBuffer.get(data);
	    byteBuffer.clear();
	    data = Crypto.encrypt(key, data, 0, zeroCount);
	    return data;
	} catch (Exception e) {
	    // Status 3 is set and the buffer is cleared before the RuntimeException leaves.
	    status = 3;
	    e.printStackTrace();
	    byte[] data = new byte[byteBuffer.position()];
	    byteBuffer.flip();
	    byteBuffer.get(data);
	    byteBuffer.clear();
	    throw new RuntimeException();
	}
    }

    public Message2 decrypt() {
	if (cryptMode == CryptMode.UNECRYPT) {
	    return this;
	}
	try {
	    byte[] realData = Crypto.decrypt(key, rawBytes);
	    byteBuffer = ByteBuffer.wrap(realData);
	    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
	    // status becomes 0 only here; an UNECRYPT packet returns above with its status unchanged,
	    // which is 1 unless it was set otherwise.
	    status = 0;
	} catch (Exception e) {
	    e.printStackTrace();
	    status = 3;
	}
	// rawBytes is dropped whether or not decryption worked; on success reads use the new plaintext
	// buffer, and on failure they use the old buffer, which still wraps the original array.
	rawBytes = null;
	return this;
    }

    public final Packet duplicate() {
	try {
	    // Object.clone is shallow, so the copy shares rawBytes, byteBuffer, payload and key with
	    // the original until reset gives it its own.
	    return (Packet) super.clone();
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return null;
    }

    public final int getStatus() {
	return status;
    }

    public final void setStatus(int status) {
	this.status = status;
    }

    public final ByteBuffer getByteBuffer() {
	return byteBuffer;
    }

    protected final long readLong() {
	return byteBuffer.getLong();
    }

    /**
     * Masks to 0..255, so byte 0xFF reads as 255.
     */
    protected final int readUnsignedByte() {
	return byteBuffer.get() & 0xFF;
    }

    protected final int readUnsignedShort() {
	return byteBuffer.getShort() & 0xFFFF;
    }

    /**
     * Sign-extended: bytes FF FF FF FF read as -1.
     */
    protected final long readInt() {
	return byteBuffer.getInt();
    }

    protected final byte[] readBytes(int count) {
	byte[] out = new byte[count];
	byteBuffer.get(out);
	return out;
    }

    /**
     * One length byte, so at most 255 bytes; readShortString below allows up to 65535.
     */
    protected final String readByteString() {
	int size = readUnsignedByte();
	byte[] data = new byte[size];
	byteBuffer.get(data);
	return ByteText.decode(data);
    }

    protected final String readShortString() {
	int size = readUnsignedShort();

	byte[] data = new byte[size];
	byteBuffer.get(data);

	return ByteText.decode(data);
    }

    protected final String readString16(int maxSize) {
	byte[] data = new byte[16];
	byteBuffer.get(data);
	return ByteText.decode(data);
    }

    public int getBodySize() {
	return 0;
    }

    public final boolean isEncrypted() {
	return encrypted;
    }

    public String getName() {
	return null;
    }

    public final byte[] getPayload() {
	return payload;
    }

    public byte[] getKey() {
	return key;
    }

    public final Object getAttachment() {
	return attachment;
    }

    public final void setAttachment(Object attachment) {
	this.attachment = attachment;
    }

    @Override
    protected void finalize() throws Throwable {
	super.finalize();
    }

    public final Packet getParent() {
	return parent;
    }

    public final void setParent(Packet parent) {
	this.parent = parent;
    }

    public final int getGroup() {
	return group;
    }

    public void setKey(byte[] key) {
	this.key = key;
    }

    public final long getTimestamp() {
	return timestamp;
    }

    public final void setTimestamp(long timestamp) {
	this.timestamp = timestamp;
    }

    @Override
    public Object clone() {
	return duplicate();
    }
}
