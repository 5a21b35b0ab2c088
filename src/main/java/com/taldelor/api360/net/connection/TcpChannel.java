package com.taldelor.api360.net.connection;

import com.taldelor.api360.net.NetChannel;
import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.packet.ClientOnlineNotify;
import com.taldelor.api360.net.protocol.CryptMode;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * NetChannel over a TCP socket. Each packet travels as one frame, little-endian: a 32-bit length
 * of the rest, the 16-bit command id, the crypt mode (one byte), the service tag (a length byte
 * and the packet's payload bytes), the 32-bit session id, the 32-bit serial, then the body that
 * Packet.encode gives. Encrypted bodies use the session key set with setKey.
 */
public final class TcpChannel implements NetChannel {
    private static final int HEADER = 12;
    private static final int MAX_FRAME = 1 << 20;
    private static final int CONNECT_TIMEOUT = 10000;

    private volatile Socket socket;
    private DataInputStream in;
    private OutputStream out;
    private volatile byte[] key;
    private long createTime;
    private volatile long lastHeartbeat;

    public void setKey(byte[] key) {
	this.key = key;
    }

    @Override
    public void connect(String host, int port) {
	try {
	    socket = new Socket();
	    socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
	    socket.setTcpNoDelay(true);
	    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
	    out = socket.getOutputStream();
	    createTime = System.currentTimeMillis();
	    lastHeartbeat = createTime;
	} catch (IOException e) {
	    close();
	    throw new UncheckedIOException(e);
	}
    }

    @Override
    public long getCreateTime() {
	return createTime;
    }

    /** When the server last answered a heartbeat, or when the channel connected. */
    @Override
    public long getLastHeartbeat() {
	return lastHeartbeat;
    }

    /**
     * Blocks for the next frame and returns its packet, decrypted; null for a command this side
     * does not know. Throws UncheckedIOException once the connection is gone.
     */
    @Override
    public Packet poll() {
	try {
	    Packet packet = readFrame(in);
	    if (packet == null)
		return null;
	    packet.setKey(key);
	    packet.decrypt();
	    if (packet instanceof ClientOnlineNotify)
		lastHeartbeat = System.currentTimeMillis();
	    return packet;
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
    }

    /** Throws UncheckedIOException when the connection is gone. */
    @Override
    public void send(Packet packet) {
	packet.setKey(key);
	try {
	    synchronized (this) {
		writeFrame(out, packet);
	    }
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
    }

    @Override
    public void close() {
	try {
	    if (socket != null)
		socket.close();
	} catch (IOException e) {
	    // closing anyway
	}
    }

    /** Encodes the packet (its key must be set when it is encrypted) and writes its frame. */
    public static void writeFrame(OutputStream out, Packet packet) throws IOException {
	byte[] body = packet.encode();
	byte[] tag = packet.getPayload();
	ByteBuffer frame = ByteBuffer.allocate(4 + HEADER + tag.length + body.length).order(ByteOrder.LITTLE_ENDIAN);
	frame.putInt(HEADER + tag.length + body.length);
	frame.putShort((short) packet.getCmdId());
	frame.put((byte) packet.getCryptMode().ordinal());
	frame.put((byte) tag.length).put(tag);
	frame.putInt(packet.getSessionId());
	frame.putInt(packet.getSerial());
	frame.put(body);
	out.write(frame.array());
	out.flush();
    }

    /**
     * Reads one frame. Returns a copy of the packet type its service tag and command id name,
     * holding the body still encrypted (set its key and decrypt it), or null for an unknown one.
     */
    public static Packet readFrame(DataInputStream in) throws IOException {
	int length = Integer.reverseBytes(in.readInt());
	if (length < HEADER || length > MAX_FRAME)
	    throw new IOException("bad frame length " + length);
	byte[] frame = new byte[length];
	in.readFully(frame);
	try {
	    ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
	    int cmdId = header.getShort() & 0xFFFF;
	    CryptMode mode = CryptMode.values()[header.get()];
	    byte[] tag = new byte[header.get() & 0xFF];
	    header.get(tag);
	    int sessionId = header.getInt();
	    int serial = header.getInt();
	    Packet packet = PacketType.findById(cmdId, new String(tag));
	    if (packet != null)
		packet.reset(mode, sessionId, serial, Arrays.copyOfRange(frame, header.position(), length));
	    return packet;
	} catch (RuntimeException e) {
	    throw new IOException("bad frame header", e);
	}
    }
}
