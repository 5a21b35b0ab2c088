/*
 * Robolectric tests of the client's rules on received messages, calls and offline lists, run
 * against stub servers. Each test starts the stubs, initialises ClientFactory with key "rules-key"
 * and builds a BaseRoomClient whose status and message listener is an Events recorder. Packets go
 * straight into netClient.process and offline answers into a QueryRequest; the main looper is
 * drained before asserting on what Events holds. Each test uses its own user id.
 */
package com.taldelor.api360.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.taldelor.Await;
import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.chat.RoomClientTest.Events;
import com.taldelor.api360.model.ChatType;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.net.packet.RoomMessagePacket;
import com.taldelor.api360.net.packet.ShortMsgNotify;
import com.taldelor.api360.net.protocol.MessageType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServer;
import stubs.Stubs;

/** The rules the client rests on: what a received message, a call and an offline list may not do. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
    /**
     * Sender account of every injected packet; substring(4) drops "peer", leaving the
     * ":chatserver.example:8000" suffix that offline queries append to the local uid.
     */
    private static final String PEER = "peer:chatserver.example:8000";

    @Before
    public void setUp() {
        // Runs before every test, so each test gets started stubs and a freshly initialised
        // factory.
        Stubs.startAll();
        ClientFactory.init(RuntimeEnvironment.getApplication(), "rules-key");
    }

    private static BaseRoomClient client(String uid, Events events) {
        // The cast exposes netClient, registering and the other fields the tests use directly.
        BaseRoomClient client = (BaseRoomClient) ClientFactory.getInstance().createClient(uid);
        client.addStatusListener(events);
        client.addMessageListener(events);
        return client;
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A private message as the connection hands it on, decrypted. */
    private static ShortMsgNotify received(long id, MessageType type, byte[] content) {
        ShortMsgNotify packet = (ShortMsgNotify) PacketType.U2C_NOTIFY_SHORT_MSG_API.copy();
        packet.setMessage(id, 1, "peer", PEER, type, content);
        packet.setStatus(0);
        return packet;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void repeatsAreAcknowledgedAndDroppedWhileAmongTheLast100() {
        Events events = new Events();
        BaseRoomClient client = client("rules-1", events);
        long first = 7_000_000_000L; // an id the chat server never gives
        client.netClient.process(received(first, MessageType.EMT_TEXT, bytes("a"))); // no connection: no receipt
        client.connect(null);
        // Only once Events has logged "registered 0" can a repeat send a receipt.
        Await.until("login", () -> events.has("registered 0"));
        // The same id again is not handed on a second time, but it is acknowledged to the server.
        client.netClient.process(received(first, MessageType.EMT_TEXT, bytes("a")));
        Await.until("the repeat's receipt", () -> ChatServer.receipts().contains(first));
        // Ids first+1 to first+100 push first out of the last-100 window.
        for (long id = first + 1; id <= first + 100; id++)
            client.netClient.process(received(id, MessageType.EMT_TEXT, bytes("b")));
        // first+100 is still in the window, so this repeat is dropped.
        client.netClient.process(received(first + 100, MessageType.EMT_TEXT, bytes("c")));
        // first has left the window, so it is delivered again, at index 101.
        client.netClient.process(received(first, MessageType.EMT_TEXT, bytes("d")));
        idle();
        // 1 + 100 + 1: the first arrival, the hundred new ids and first again.
        assertEquals(102, events.received.size());
        assertEquals(first, events.received.get(101).getMessageId());
        client.logout();
    }

    @Test
    public void dropsMalformedPayloadsAndMessagesOfRoomsNotEntered() {
        Events events = new Events();
        BaseRoomClient client = client("rules-2", events);
        long id = 7_100_000_000L;
        // Two payloads the parser rejects as malformed; neither reaches Events.
        client.netClient.process(received(id, MessageType.EMT_MIX_TEXT, new byte[] { 5, 0, 'a' }));
        client.netClient.process(received(id + 1, MessageType.EMT_MIX_PICEX, new byte[] { 0, 0, 9, 'u' }));
        RoomMessagePacket room = (RoomMessagePacket) PacketType.U2C_NOTIFY_ROOM_RECVTMSG_API.copy();
        // Room 61 was never entered, so its message is dropped.
        room.setRoomId(61);
        room.setMessage(id + 2, 1, "peer", PEER, MessageType.EMT_TEXT, bytes("not entered"));
        room.setStatus(0);
        client.netClient.process(room);
        // Only this well-formed private message gets through.
        client.netClient.process(received(id + 3, MessageType.EMT_TEXT, bytes("fine")));
        idle();
        assertEquals(1, events.received.size());
        assertEquals("fine", ((TextMessage) events.received.get(0)).getText());
    }

    @Test
    public void refusesInvalidRoomsDropsMessagesWithNoChatTypeAndFailsUnansweredRequestsWith304() throws Exception {
        Events events = new Events();
        BaseRoomClient client = client("rules-3", events);
        // A null room and a room with id 0 must each throw InvalidParameterException.
        for (Runnable call : List.<Runnable>of(() -> client.enterRoom(null), () -> client.leaveRoom(new Room(0)))) {
            try {
                call.run();
                fail("an invalid room was taken");
            } catch (InvalidParameterException expected) {
            }
        }
        // With a null target no chat type can be derived; the send is dropped without any status
        // or event.
        client.sendMessage(new TextMessage("", 1, null, new UserTarget("rules-3", null)));
        idle();
        assertTrue(events.log.isEmpty());

        List<Integer> codes = new ArrayList<>();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "unanswered");
        // An unanswered download reports 304 exactly once through the code callback; get() blocks
        // until the attempt ends.
        client.download("http://portal.example:1/File/0", file.getPath(), null, codes::add).get();
        assertEquals(List.of(304), codes);

        // a send handed over while the logout is still going out fails too, rather than vanishing
        client.connect(null);
        Await.until("logged in", () -> events.has("registered 0"));
        client.logout();
        client.sendMessage(new TextMessage("", 1, new UserTarget("peer", PEER), new UserTarget("rules-3", null)));
        // The failure arrives on the status listener as "status 304".
        Await.until("the send behind the logout fails", () -> events.has("status 304"));
    }

    private static void offline(BaseRoomClient client, String answer) {
        // Parses answer as the server's body without any network; the future given is a no-op.
        QueryRequest query = new QueryRequest(client);
        query.setQueryParams(ChatType.TALDELOR_USER, null, 10, client.getUid(), client.getUid() + PEER.substring(4));
        query.setFuture(new ResultFuture(() -> { }));
        query.parseResponse(new ByteArrayInputStream(bytes(answer)), -1);
        idle();
    }

    private static String entry(long id, int type, byte[] content) {
        // One offline-list entry in the JSON shape the parser reads, with Base64 content and send
        // date 0.
        return "{\"msgID\":" + id + ",\"sessionID\":\"peer\",\"sendAccount\":\"" + PEER + "\",\"msgType\":" + type
                + ",\"msgContent\":\"" + Base64.getEncoder().encodeToString(content) + "\",\"sendDate\":0}";
    }

    @Test
    public void offlineListSkipsOnlyBadEntriesAndMapsStatuses() {
        Events events = new Events();
        BaseRoomClient client = client("rules-4", events);
        List<String> expected = new ArrayList<>();
        // Pairs of server status and the code the client reports, e.g. 310 is logged as "offline
        // 700", and 418 maps to 9999.
        int[][] statuses = { { 310, 700 }, { 300, 301 }, { 500, 800 }, { 402, 421 }, { 403, 420 }, { 401, 306 },
                { 404, 501 }, { 418, 9999 } };
        for (int[] status : statuses) {
            offline(client, "{\"status\":" + status[0] + "}");
            expected.add("offline " + status[1]);
        }
        // Entry 1 has type 99 and entry 2 a malformed picture payload, so only entry 3 arrives;
        // the list as a whole still reports 0.
        offline(client, "{\"status\":200,\"msgList\":[" + entry(1, 99, new byte[] { 1 }) + ","
                + entry(2, MessageType.EMT_PICEX.ordinal(), new byte[] { 9, 'u' }) + ","
                + entry(3, MessageType.EMT_TEXT.ordinal(), bytes("kept")) + "]}");
        expected.add("offline 0");
        assertEquals(1, events.offline.size());
        assertEquals("kept", ((TextMessage) events.offline.get(0)).getText());
        // Truncated JSON fails to parse and is reported as 304.
        offline(client, "{\"status\":200,\"msgList\":[");
        expected.add("offline 304");
        // Ten codes in order: the eight mapped statuses, then 0, then 304.
        assertEquals(expected, events.log);
    }

    @Test
    public void aFailedRegistrationLeavesNoFlagSoTheNextLoginRetries() {
        BaseRoomClient client = client("rules-5", new Events());
        SharedPreferences preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE);
        // Simulates a registration already under way.
        client.registering = true;
        // The writer runs with a false result: no "rules-key-rules-5" flag is written and
        // registering is cleared, so the next login registers again.
        new RegisterFlagWriter(new RegisterTask(client, preferences), false, preferences).run();
        assertFalse(preferences.contains("rules-key-rules-5"));
        assertFalse(client.registering);
    }
}
