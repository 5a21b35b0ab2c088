/*
 * Drives the SDK room client end to end against in-process chat and HTTP servers, each test
 * creating clients through ClientFactory and blocking on their listener callbacks. Events turns
 * every status, room and message callback into a text line or a kept message, and the helpers
 * listen, login, enter and sendAll each wait with Await.until for a matching line or count before
 * returning. The tests cover portal registration, entering and leaving rooms, sending and
 * receiving each message kind with extras, offline loading, downloads and host-room custom events.
 * setUp must run first, since the clients are created against the factory it initialises.
 */
package com.taldelor.api360.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.taldelor.Await;
import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.MessageListener;
import com.taldelor.api360.RoomApi;
import com.taldelor.api360.RoomListener;
import com.taldelor.api360.StatusListener;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.ChatType;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.ResourceMessage;
import com.taldelor.api360.model.RichMessage;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ChatServer;
import stubs.SdkHttpServer;
import stubs.Stubs;

/** What the SDK client does, each from ClientFactory's client against the stub servers. */
@RunWith(RobolectricTestRunner.class)
public class RoomClientTest {
    /**
     * The app key given to ClientFactory.init; portal registrations and the shared-preferences
     * flag checked in registersOncePerAppKeyAndUser are both keyed by it.
     */
    private static final String KEY = "sdk-key";

    @Before
    public void setUp() {
        // The servers start before ClientFactory.init, so any client a test then creates has
        // something to connect to.
        Stubs.startAll();
        ClientFactory.init(RuntimeEnvironment.getApplication(), KEY);
    }

    /** Every listener call a client makes, in order, as text; messages and lists kept. */
    static final class Events implements StatusListener, RoomListener, MessageListener {
        /**
         * Lines in callback order, each ending in the callback's code, so tests match whole lines
         * with has or use startsWith and endsWith.
         */
        final List<String> log = new ArrayList<>();
        /**
         * Filled only by onMessage, in arrival order, which the receive tests compare index by
         * index with what was sent.
         */
        final List<Message2> received = new ArrayList<>();
        /**
         * Filled by onMessageStatus; sendAll counts it to know when every send has reported back.
         */
        final List<Message2> sent = new ArrayList<>();
        /**
         * Replaced, not appended to, on each onMessageList, so it holds only the latest list and
         * stays null until the first one.
         */
        List<Message2> offline;

        public void onRegistered(String appKey, String uid, int code) {
            log.add("registered " + code);
        }

        public void onDisconnected(String appKey, String uid, int code) {
            log.add("disconnected " + code);
        }

        public void onRoomEventWithText(String appKey, String uid, Room room, String text, int code) {
            // A null room is logged as "-"; host-room custom events in
            // hostRoomEventsReachRoomListeners produce lines such as "text - {\"state\":0} 0".
            log.add("text " + (room == null ? "-" : room.getId()) + " " + text + " " + code);
        }

        public void onRoomEvent(String appKey, String uid, Room room, int code) {
            // Assumes a non-null room; leaving room 31 logs "event 31 0".
            log.add("event " + room.getId() + " " + code);
        }

        public void onRoomListEvent(String appKey, String uid, Room room, int page, List list, int code) {
            log.add("list " + room.getId() + " " + code);
        }

        public void onMessage(String appKey, String uid, Message2 message) {
            received.add(message);
        }

        public void onMessageStatus(String appKey, String uid, Message2 message, int code) {
            log.add("status " + code);
            sent.add(message);
        }

        public void onMessageList(String appKey, String uid, List messages, int code) {
            log.add("offline " + code);
            offline = messages;
        }

        /**
         * Exact match on the whole line, so "registered 0" does not match a refusal such as
         * "registered 5".
         */
        boolean has(String line) {
            return log.contains(line);
        }
    }

    /**
     * The one Events object is registered as all three listener kinds, so a single log holds their
     * interleaved order.
     */
    private static RoomApi listen(RoomApi client, Events events) {
        client.addStatusListener(events);
        client.addRoomListener(events);
        client.addMessageListener(events);
        return client;
    }

    private static RoomApi login(RoomApi client, Events events) {
        // Waits for a successful registration line only; a refusal would log a different code and
        // never satisfy this wait.
        listen(client, events).connect(null);
        Await.until(client.getUid() + " logged in", () -> events.has("registered 0"));
        return client;
    }

    private static RoomApi login(String uid, Events events) {
        return login(ClientFactory.getInstance().createClient(uid), events);
    }

    private static void enter(RoomApi client, Events events, long roomId) {
        client.enterRoom(new Room(roomId));
        // Matches lines like "text 81 n1 0"; putting the room id in the prefix keeps an earlier
        // line for another room from satisfying the wait.
        Await.until("entered " + roomId, () -> events.log.stream().anyMatch(l -> l.startsWith("text " + roomId + " n") && l.endsWith(" 0")));
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A text, a voice, a picture and a rich message from the user to the target, with the extra when given. */
    private static List<Message2> eachKind(String from, ChatTarget to, String extra) {
        // The sender's id and second argument are both the uid.
        UserTarget sender = new UserTarget(from, from);
        TextMessage text = new TextMessage("", 1, to, sender);
        // The target's text form goes into the message, which is why receivers see "hello
        // Room[51]" or "hello UserTarget[off-2]".
        text.setText("hello " + to);
        MediaMessage voice = new MediaMessage("", 1, to, sender);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        frames.writeBytes(bytes("voice frames"));
        voice.setVoiceStream(frames);
        // The receiving and offline tests expect 3000 for this 3019 on the other side.
        voice.setDuration(3019);
        ResourceMessage picture = new ResourceMessage("", 1, to, sender);
        picture.setImage(bytes("full picture"));
        picture.setThumbnail(bytes("thumb"));
        RichMessage rich = new RichMessage("", 1, to, sender);
        rich.setContent(bytes("{\"code\":1}"));
        // Fixed order text, voice, picture, rich at indices 0 to 3; tests that join two batches
        // index the second at 4 to 7, so index 6 is its picture.
        List<Message2> all = List.of(text, voice, picture, rich);
        // With no extra, getExtra stays null, which the repeat check in the receive test relies
        // on.
        if (extra != null)
            all.forEach(m -> m.setExtra(bytes(extra)));
        return all;
    }

    private static void sendAll(RoomApi client, Events events, List<Message2> messages) {
        // Counting from the current size lets sendAll be called again on the same Events; it waits
        // for the number of results, not their codes.
        int before = events.sent.size();
        messages.forEach(client::sendMessage);
        Await.until("send results", () -> events.sent.size() == before + messages.size());
    }

    @Test
    public void registersOncePerAppKeyAndUser() {
        Context app = RuntimeEnvironment.getApplication();
        // First login for this key and uid must register once at the portal and set the preference
        // flag named by key and uid.
        RoomApi first = login("reg-1", new Events());
        Await.until("registered at the portal", () -> SdkHttpServer.registrations(KEY, "reg-1") == 1
                && app.getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE).getBoolean(KEY + "-reg-1", false));
        first.logout();

        // Logging in again with the same key must not register again; the count checked below
        // would be 2 otherwise.
        login("reg-1", new Events());
        // Re-initialising switches the app key used by clients created afterwards.
        ClientFactory.init(app, "other-key");
        login("reg-1", new Events());
        Await.until("registered for the other key", () -> SdkHttpServer.registrations("other-key", "reg-1") == 1);
        // The second login under KEY added no registration.
        assertEquals(1, SdkHttpServer.registrations(KEY, "reg-1"));
    }

    @Test
    public void entersAndLeavesRoomsAndHostRooms() {
        Events events = new Events();
        RoomApi client = login("room-1", events);
        enter(client, events, 31);
        client.leaveRoom(new Room(31));
        Await.until("left", () -> events.has("event 31 0"));
        try {
            // Room 0 is refused on the client side before anything is sent; the AssertionError
            // inside the try is not caught, so the test fails if no exception is thrown.
            client.enterRoom(new Room(0));
            throw new AssertionError("room 0 taken");
        } catch (InvalidParameterException expected) {
        }
        // An id above ChatServer.MAX_ROOM passes the client check, and the server refusal arrives
        // as a room-with-text callback with code 404.
        client.enterRoom(new Room(ChatServer.MAX_ROOM + 1));
        Await.until("refused", () -> events.log.stream().anyMatch(l -> l.startsWith("text " + (ChatServer.MAX_ROOM + 1) + " ")
                && l.endsWith(" 404")));

        Events hostEvents = new Events();
        // A host client goes through the same login, enter and leave path as a plain one.
        RoomApi host = login(ClientFactory.getInstance().createHostClient("room-2"), hostEvents);
        enter(host, hostEvents, 32);
        host.leaveRoom(new Room(32));
        Await.until("left the host room", () -> hostEvents.has("event 32 0"));
    }

    @Test
    public void sendsEachKindToRoomAndUserWithMappedResults() {
        Events events = new Events();
        RoomApi client = login("send-1", events);
        enter(client, events, 41);
        // Four messages to room 41 without extras, then four to user send-2 with an extra, eight
        // in all.
        List<Message2> messages = new ArrayList<>(eachKind("send-1", new Room(41), null));
        messages.addAll(eachKind("send-1", new UserTarget("send-2", null), "{\"code\":1}"));
        sendAll(client, events, messages);
        // distinct collapses the eight result lines, so the single "status 0" means every send
        // succeeded.
        assertEquals(List.of("status 0"), events.log.stream().filter(l -> l.startsWith("status")).distinct().toList());
        // Sending sets each message's id in place, so the caller's objects carry it afterwards.
        for (Message2 m : messages)
            assertTrue(m.getMessageId() > 0);
        // The voice at index 1 and the user picture at index 6 get a file URL during the send.
        assertTrue(((MediaMessage) messages.get(1)).getUrl().startsWith("http://portal.example:8080/AppPortlet_V2/File/"));
        assertTrue(((ResourceMessage) messages.get(6)).getUrl().startsWith("http://portal.example:8080/AppPortlet_V2/File/"));

        // Room 42 was never entered, so the send is refused with 403.
        sendAll(client, events, eachKind("send-1", new Room(42), null).subList(0, 1));
        assertEquals("status 403", events.log.get(events.log.size() - 1));

        Events idle = new Events();
        // listen only, no connect, so this client never registers.
        RoomApi unconnected = listen(ClientFactory.getInstance().createClient("send-3"), idle);
        sendAll(unconnected, idle, eachKind("send-3", new Room(41), null).subList(0, 1));
        // The only line is the 304 result; no status lines came before it.
        assertEquals(List.of("status 304"), idle.log);
    }

    @Test
    public void receivesEachKindWithExtrasSendsReceiptsAndDropsRepeats() {
        Events to = new Events();
        RoomApi receiver = login("recv-1", to);
        Events from = new Events();
        RoomApi sender = login("recv-2", from);
        enter(receiver, to, 51);
        enter(sender, from, 51);
        // Both clients are in room 51; the first four go to the room, the last four straight to
        // recv-1.
        List<Message2> messages = new ArrayList<>(eachKind("recv-2", new Room(51), "{\"nickname\":\"R\"}"));
        messages.addAll(eachKind("recv-2", new UserTarget("recv-1", null), "{\"nickname\":\"P\"}"));
        sendAll(sender, from, messages);
        Await.until("received", () -> to.received.size() == 8);
        for (int i = 0; i < 8; i++) {
            Message2 got = to.received.get(i);
            assertEquals(messages.get(i).getClass(), got.getClass());
            assertEquals(messages.get(i).getMessageId(), got.getMessageId());
            assertEquals("recv-2", got.getSender().getId());
            assertArrayEquals(messages.get(i).getExtra(), got.getExtra());
            // The server records a receipt for every delivered id.
            assertTrue(ChatServer.receipts().contains(got.getMessageId()));
        }
        assertEquals(51, ((Room) to.received.get(0).getTarget()).getId());
        assertEquals("recv-1", ((UserTarget) to.received.get(4).getTarget()).getId());
        assertEquals("hello Room[51]", ((TextMessage) to.received.get(0)).getText());
        assertEquals(3000, ((MediaMessage) to.received.get(1)).getDuration());
        assertEquals(((MediaMessage) messages.get(1)).getUrl(), ((MediaMessage) to.received.get(1)).getUrl());
        assertEquals(((ResourceMessage) messages.get(2)).getUrl(), ((ResourceMessage) to.received.get(2)).getUrl());
        // The receiver's picture image equals the sent thumbnail bytes, not the full picture.
        assertArrayEquals(bytes("thumb"), ((ResourceMessage) to.received.get(6)).getImage());
        assertArrayEquals(bytes("{\"code\":1}"), ((RichMessage) to.received.get(7)).getContent());

        // The server delivers the first user message again; a new extra-less text follows it.
        ChatServer.resend(messages.get(4).getMessageId());
        sendAll(sender, from, eachKind("recv-2", new UserTarget("recv-1", null), null).subList(0, 1));
        Await.until("the next message", () -> to.received.size() == 9);
        assertTrue(to.received.get(8) instanceof TextMessage);
        // A null extra proves entry 8 is the new text and not the repeat, which carries an extra,
        // so the repeat was dropped.
        assertTrue(to.received.get(8).getExtra() == null);
    }

    @Test
    public void loadsOfflineMessagesOfEachKind() {
        Events from = new Events();
        RoomApi sender = login("off-1", from);
        // All eight go to off-2 before off-2 has logged in, so they wait on the server.
        List<Message2> messages = new ArrayList<>(eachKind("off-1", new UserTarget("off-2", null), null));
        messages.addAll(eachKind("off-1", new UserTarget("off-2", null), "{\"nickname\":\"O\"}"));
        sendAll(sender, from, messages);

        Events to = new Events();
        RoomApi receiver = login("off-2", to);
        // 99999 is far above eight, so the whole backlog comes back in one list.
        receiver.loadMessages(ChatType.TALDELOR_USER, null, 99999);
        Await.until("offline list", () -> to.has("offline 0"));
        assertEquals(8, to.offline.size());
        for (int i = 0; i < 8; i++) {
            Message2 got = to.offline.get(i);
            assertEquals(messages.get(i).getClass(), got.getClass());
            assertEquals(messages.get(i).getMessageId(), got.getMessageId());
            assertEquals("off-1", got.getSender().getId());
            assertArrayEquals(messages.get(i).getExtra(), got.getExtra());
        }
        assertEquals("hello UserTarget[off-2]", ((TextMessage) to.offline.get(4)).getText());
        assertEquals(3000, ((MediaMessage) to.offline.get(5)).getDuration());
        assertEquals(((MediaMessage) messages.get(5)).getUrl(), ((MediaMessage) to.offline.get(5)).getUrl());
        assertEquals(((ResourceMessage) messages.get(2)).getUrl(), ((ResourceMessage) to.offline.get(2)).getUrl());
        assertArrayEquals(bytes("thumb"), ((ResourceMessage) to.offline.get(6)).getImage());
        assertArrayEquals(bytes("{\"code\":1}"), ((RichMessage) to.offline.get(3)).getContent());

        // A group load is refused with 501.
        receiver.loadMessages(ChatType.TALDELOR_GROUP, null, 10);
        Await.until("refused list", () -> to.has("offline 501"));
        // The refused call still replaced offline, with an empty list rather than null.
        assertTrue(to.offline.isEmpty());

        // the count asked for is sent: of two waiting messages only the latest is listed
        List<Message2> two = eachKind("off-1", new UserTarget("off-3", null), null).subList(0, 2);
        sendAll(sender, from, two);
        Events third = new Events();
        // Asking for 1 of the two waiting messages returns only the later one, index 1 of two.
        login("off-3", third).loadMessages(ChatType.TALDELOR_USER, null, 1);
        Await.until("the latest one", () -> third.has("offline 0"));
        assertEquals(1, third.offline.size());
        assertEquals(two.get(1).getMessageId(), third.offline.get(0).getMessageId());
    }

    @Test
    public void downloadsToAPathWithItsHeader() throws Exception {
        Events events = new Events();
        RoomApi client = login("dl-1", events);
        // subList(1, 2) keeps just the voice message.
        List<Message2> voice = eachKind("dl-1", new UserTarget("dl-2", null), null).subList(1, 2);
        sendAll(client, events, voice);
        String url = ((MediaMessage) voice.get(0)).getUrl();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.amr");
        List<Integer> codes = new ArrayList<>();
        // get() blocks until the download finishes, so codes is complete before the assertions;
        // the header bytes are written ahead of the downloaded data.
        client.download(url, file.getPath(), bytes("#!AMR\n"), codes::add).get();
        assertEquals(List.of(0), codes);
        assertArrayEquals(bytes("#!AMR\nvoice frames"), Files.readAllBytes(file.toPath()));

        File missing = new File(file.getParent(), "missing.amr");
        // An unknown file URL yields 404 and leaves no file at the path.
        client.download(url + "x", missing.getPath(), bytes("#!AMR\n"), codes::add).get();
        assertEquals(List.of(0, 404), codes);
        assertFalse(missing.exists());
    }

    @Test
    public void hostRoomEventsReachRoomListeners() {
        Events events = new Events();
        RoomApi host = login(ClientFactory.getInstance().createHostClient("host-1"), events);
        enter(host, events, 81);
        // Custom events are pushed only after the room's first text line has arrived.
        Await.until("online count", () -> events.has("text 81 n1 0"));
        ChatServer.pushCustom(81, 1, 0, "{\"state\":0}");
        ChatServer.pushCustom(81, 1, 0, "{\"state\":1,\"hostId\":5,\"appId\":6,\"hostNickname\":\"Ann\"}");
        // A push with 2 as its second argument produces no log line at all.
        ChatServer.pushCustom(81, 2, 1, "{\"other\":\"category\"}");
        ChatServer.pushCustom(81, 1, 1, "{\"gift\":\"rose\"}");
        ChatServer.pushCustom(81, 1, 2, "{\"hostId\":5,\"appId\":6,\"heartCount\":9}");
        ChatServer.pushCustom(81, 1, 3, "raw {text");
        // Waiting for the last push's line is enough, since the list below checks that the earlier
        // ones arrived before it.
        Await.until("custom messages", () -> events.has("text 81 raw {text 0"));
        // Comparing only what follows this line leaves out the login and enter lines.
        int at = events.log.indexOf("text 81 n1 0");
        // JSON payloads are re-serialised, so key order differs from what was pushed; some pushes
        // reach the listener with no room and the non-JSON text passes through unchanged.
        assertEquals(List.of("text - {\"state\":0} 0",
                "text - {\"state\":1,\"appId\":6,\"hostId\":5,\"hostNickname\":\"Ann\"} 0",
                "text 81 {\"gift\":\"rose\"} 0",
                "text - {\"appId\":6,\"hostId\":5,\"heartCount\":9} 0",
                "text 81 raw {text 0"), events.log.subList(at + 1, events.log.size()));
    }
}
