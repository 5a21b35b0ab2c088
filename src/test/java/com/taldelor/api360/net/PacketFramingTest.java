/*
 * Tests the wire format without a server, with TcpChannel writing and reading frames on in-memory
 * streams, the session cipher in Crypto, and how send requests fold an extra payload into message
 * content. A frame is little-endian: a length, then a header of command, crypt mode, tag, session
 * id and serial, then the body. A read packet's fields are available only after decrypt, which
 * needs setKey for an encrypted body.
 */
package com.taldelor.api360.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.taldelor.api360.net.connection.TcpChannel;
import com.taldelor.api360.net.packet.LoginReq;
import com.taldelor.api360.net.packet.RoomMessagePacket;
import com.taldelor.api360.net.packet.RoomSendMsgReq;
import com.taldelor.api360.net.packet.ShortMsgReq;
import com.taldelor.api360.net.protocol.CryptMode;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.net.types.LoginMode;
import com.taldelor.api360.utils.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The frames LoginClient and the chat server exchange, the session cipher, and the MIX message layout. */
@RunWith(RobolectricTestRunner.class)
public class PacketFramingTest {
    /**
     * Eight bytes, the block size the padding checks below rely on.
     */
    private static final byte[] KEY = { 1, 2, 3, 4, 5, 6, 7, 8 };

    private static byte[] bytes(String text) {
	return text.getBytes(StandardCharsets.UTF_8);
    }

    private static DataInputStream in(ByteArrayOutputStream out) {
	return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void frameCarriesHeaderAndClearBody() throws IOException {
	LoginReq login = (LoginReq) PacketType.C2L_REQ_LOGIN_API.copy();
	login.setLogin("key", LoginMode.ANDROID, "1.0", 300);
	login.setSessionId(7);
	login.setSerial(9);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	TcpChannel.writeFrame(out, login);

	ByteBuffer frame = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
	// The leading length leaves out its own 4 bytes.
	assertEquals(out.size() - 4, frame.getInt());
	assertEquals(15000, frame.getShort());
	assertEquals(CryptMode.UNECRYPT.ordinal(), frame.get());
	byte[] tag = new byte[frame.get()];
	frame.get(tag);
	assertEquals("im", new String(tag, StandardCharsets.UTF_8));
	assertEquals(7, frame.getInt());
	assertEquals(9, frame.getInt());
	assertEquals(3, frame.getShort());
	// The short just read is 3, the length of "key"; the body is "key" (2+3), a mode byte (1),
	// "1.0" (2+3) and the heartbeat int (4), 15 bytes, so 13 remain once those 2 are counted back.
	assertEquals(2 + 3 + 1 + 2 + 3 + 4, frame.remaining() + 2);

	// an unknown command is skipped whole, so the next frame still reads
	ByteArrayOutputStream two = new ByteArrayOutputStream();
	// 18 bytes are the 4-byte length plus 14 of header: 2 command, 1 crypt mode, 1 tag length, 2
	// tag and two 4-byte ints.
	ByteBuffer unknown = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
	unknown.putInt(14).putShort((short) 9999).put((byte) 0).put((byte) 2).put(tag).putInt(7).putInt(10);
	two.write(unknown.array());
	two.write(out.toByteArray());
	DataInputStream stream = in(two);
	// An unknown command reads as null after its 14 bytes are consumed.
	assertNull(TcpChannel.readFrame(stream));
	LoginReq read = (LoginReq) TcpChannel.readFrame(stream);
	// Body fields are parsed in decrypt, even for a clear frame.
	read.decrypt();
	assertEquals("key", read.getAppKey());
	assertEquals("1.0", read.getVersion());
	assertEquals(300, read.getHeartbeat());
	assertEquals(9, read.getSerial());
	assertEquals(7, read.getSessionId());
    }

    @Test
    public void encryptedBodyNeedsTheSessionKey() throws IOException {
	RoomMessagePacket message = (RoomMessagePacket) PacketType.U2C_NOTIFY_ROOM_RECVTMSG_API.copy();
	message.setRoomId(31);
	message.setMessage(42, 1700000000L, "u1", "u1:chatserver.example:8000", MessageType.EMT_MIX_TEXT,
		bytes("hello"));
	message.setKey(KEY);
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	TcpChannel.writeFrame(out, message);
	// Removing the length prefix and the 14 header bytes (12+2 here) leaves the sealed body, a
	// whole number of 8-byte blocks.
	assertEquals(0, (out.size() - 4 - 12 - 2) % 8);

	RoomMessagePacket read = (RoomMessagePacket) TcpChannel.readFrame(in(out));
	read.setKey(KEY);
	read.decrypt();
	assertEquals(0, read.getStatus());
	assertEquals(31, read.getRoomId());
	assertEquals(42, read.getMessageId());
	assertEquals(1700000000L, read.getTimestamp());
	assertEquals("u1", read.getSenderId());
	assertEquals("u1:chatserver.example:8000", read.getSenderName());
	assertEquals(MessageType.EMT_MIX_TEXT, read.getMessageType());
	assertArrayEquals(bytes("hello"), read.getContent());

	// Read again from the same bytes, now decrypted with a different key.
	RoomMessagePacket wrong = (RoomMessagePacket) TcpChannel.readFrame(in(out));
	wrong.setKey(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 });
	wrong.decrypt();
	// A wrong key sets status 3 and leaves content null instead of throwing.
	assertEquals(3, wrong.getStatus());
	assertNull(wrong.getContent());
    }

    @Test
    public void cipherRoundTripsEveryPaddingLength() throws GeneralSecurityException {
	for (int size = 0; size <= 16; size++) {
	    byte[] body = new byte[size];
	    Arrays.fill(body, (byte) (size + 1));
	    // Padding is 1 to 8, a whole block when size is a multiple of 8: size 5 pads by 3 to 8,
	    // size 8 pads by 8 to 16.
	    int padding = 8 - size % 8;
	    byte[] padded = Arrays.copyOf(body, size + padding);
	    byte[] sealed = Crypto.encrypt(KEY, padded, 0, padding);
	    assertEquals(padded.length, sealed.length);
	    // Decrypt strips the padding, so the padding count must be recoverable from the sealed
	    // bytes.
	    assertArrayEquals(body, Crypto.decrypt(KEY, sealed));
	}
	try {
	    // With another key decrypt throws rather than returning bytes.
	    Crypto.decrypt(new byte[] { 8, 7, 6, 5, 4, 3, 2, 1 }, Crypto.encrypt(KEY, new byte[8], 0, 8));
	    fail("decrypted with another key");
	} catch (GeneralSecurityException expected) {
	}
    }

    @Test
    public void extraDataTravelsInTheMixLayout() {
	RoomSendMsgReq room = (RoomSendMsgReq) PacketType.C2U_REQ_ROOM_SENDMSG_API.copy();
	room.setMessage(31, MessageType.EMT_TEXT, bytes("hi"), bytes("{x}"));
	// Adding an extra turns EMT_TEXT into EMT_MIX_TEXT.
	assertEquals(MessageType.EMT_MIX_TEXT, room.getMessageType());
	// Each part is a 2-byte little-endian length then its bytes: text "hi" then extra "{x}".
	assertArrayEquals(new byte[] { 2, 0, 'h', 'i', 3, 0, '{', 'x', '}' }, room.getContent());

	ShortMsgReq user = (ShortMsgReq) PacketType.C2U_REQ_SHORT_MSG_API.copy();
	// With a null extra the type and content stay as given.
	user.setMessage("u2:chatserver.example:8000", MessageType.EMT_VOICEFILE_EX, new byte[] { 5, 0, 'u' }, null);
	assertEquals(MessageType.EMT_VOICEFILE_EX, user.getMessageType());
	assertArrayEquals(new byte[] { 5, 0, 'u' }, user.getContent());
    }
}
