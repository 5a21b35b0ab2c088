/*
 * Drives the chat overlay's manager end to end under Robolectric against the stub servers. Tests
 * that need the manager call start or ready, which initialise PopupRegistry with a real activity,
 * an app key and a token, as a game would. Two recorders collect the results: Window holds what
 * the manager reports to the overlay, and Sdk holds the SDK client's connection and room events as
 * plain strings. Tests poll those strings with Await.until. Sdk is attached through
 * Window.onReady, so it only hears a client whose start-up succeeded. The tests cover start-up and
 * its timed retry, private messages and the local store, rooms, reports, ads, settings and logout,
 * voice downloads and the audio player's queue.
 */
package com.taldelor.qihoo.audio;

import android.app.Activity;
import android.os.Looper;

import com.taldelor.Await;
import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.RoomApi;
import com.taldelor.api360.StatusListener;
import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.http.RequestParam;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.FileUtils;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;
import com.taldelor.qihoo.model.Room;
import com.taldelor.qihoo.model.RoomType;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.ChatServer;
import stubs.GameApiServer;
import stubs.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay's logic, started as a game starts it (PopupRegistry.init) against the stubs. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomManagerTest {

    /** The chat window's place: what ChatRoomManager reports. */
    static final class Window implements RoomListener {
        /**
         * Stays null until the manager reports, then holds TRUE or FALSE. Tests reset it to null
         * before a restart so the next wait sees the new result, not the previous one.
         */
        Boolean init;
        Room world;
        /**
         * Runs only on a successful start-up report, so a failed start never attaches Sdk.
         */
        Runnable onReady;
        /**
         * Counts onMessageUpdated calls. Each send test waits for exactly 1 after its single send.
         */
        int updates;
        /**
         * Keeps every announced message in arrival order. The offline-then-live check compares
         * this order.
         */
        final List<ChatMessage> news = new ArrayList<>();

        public void onInitFinished(boolean success, String userId, Room commonRoom, Room worldRoom) {
            init = success;
            world = worldRoom;
            if (success && onReady != null) {
                onReady.run();
            }
        }

        public void onRoomError(Long roomId) {
        }

        public void onMessageUpdated() {
            updates++;
        }

        /**
         * The type argument is not recorded; only the message is kept.
         */
        public void onNewMessage(ChatMessage message, int type) {
            news.add(message);
        }
    }

    /** What the SDK client reports: connection and room results. */
    static final class Sdk implements StatusListener, com.taldelor.api360.RoomListener {
        /**
         * Entries such as "connected 0" or "entered <roomId> 0" are matched whole with contains,
         * so both the id and the code must agree.
         */
        final List<String> events = new ArrayList<>();

        public void onRegistered(String appKey, String uid, int code) {
            events.add("connected " + code);
        }

        public void onDisconnected(String appKey, String uid, int code) {
            events.add("disconnected " + code);
        }

        /**
         * Only entries carry the result code; "left" entries carry just the room id.
         */
        public void onRoomEventWithText(String appKey, String uid, com.taldelor.api360.model.Room room, String text,
                int code) {
            events.add("entered " + room.getId() + " " + code);
        }

        public void onRoomEvent(String appKey, String uid, com.taldelor.api360.model.Room room, int code) {
            events.add("left " + room.getId());
        }

        public void onRoomListEvent(String appKey, String uid, com.taldelor.api360.model.Room room, int offset,
                List list, int code) {
        }
    }

    /**
     * JUnit creates a new test instance for each test, so both recorders start empty in every
     * test.
     */
    final Window window = new Window();
    final Sdk sdk = new Sdk();

    /**
     * Returns right after init without waiting. The refused-token and malformed-ad tests need this
     * to observe a failed start-up.
     */
    private ChatRoomManager start(String appKey, String token) {
        Stubs.startAll();
        PopupRegistry.init(Robolectric.buildActivity(Activity.class).setup().get(), appKey, token);
        final ChatRoomManager manager = PopupRegistry.getInstance().getChatRoomManager();
        // The listener is registered immediately after init, before any start-up result can
        // arrive.
        manager.setRoomListener(window);
        // InitTask has just connected the client: no result can have been delivered yet
        window.onReady = () -> {
            // One Sdk object serves as both status and room listener, so connection and room
            // events fall into a single ordered list.
            manager.getApiClient().addStatusListener(sdk);
            manager.getApiClient().addRoomListener(sdk);
        };
        return manager;
    }

    private ChatRoomManager ready(String appKey, String token) {
        ChatRoomManager manager = start(appKey, token);
        // Waits only for TRUE, with 20000 as the limit given to Await.until; a FALSE result does
        // not end the wait early.
        Await.until("start-up", () -> window.init == Boolean.TRUE, 20000);
        return manager;
    }

    @Test
    public void startUpConnectsAndEntersTheWorldRoom() {
        ChatRoomManager manager = ready("app-start", "start-user");
        assertEquals("start-user", manager.getUserId());
        assertEquals(RoomType.WORLD, window.world.getType());
        // The stubs give two office rooms here, the same count getOfficeRooms(0, 30) returns in
        // the rooms test.
        assertEquals(2, manager.getCachedOfficeRooms().size());
        String entered = "entered " + window.world.getRoomId() + " 0";
        Await.until("connected, world room entered",
                () -> sdk.events.contains("connected 0") && sdk.events.contains(entered));
    }

    @Test
    public void refusedTokenRetriesAfterTenSeconds() {
        // The token is refused before start so that the first init reports FALSE.
        GameApiServer.refuse("refused-user");
        start("app-refused", "refused-user");
        Await.until("failed start-up", () -> window.init == Boolean.FALSE);
        // The token is accepted again only after the failure, so the queued retry can succeed.
        GameApiServer.accept("refused-user");
        window.init = null;
        // Waits until the main looper holds a delayed task, which is the queued retry.
        Await.until("retry queued", () -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > 0);
        // 9900 ms leaves init null, so the retry has not run yet; the next 100 ms brings the total
        // to 10000 ms and lets it run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertNull(window.init);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Await.until("start-up on retry", () -> window.init == Boolean.TRUE, 20000);
    }

    @Test
    public void privateMessagesAreStoredListedAndUpdated() throws Exception {
        ChatRoomManager manager = ready("app-private", "private-a");
        // A second client as private-b. Its status events go to the same Sdk list.
        RoomApi peer = ClientFactory.getInstance().createClient("private-b");
        peer.addStatusListener(sdk);
        peer.connect(null);
        Await.until("peer connected", () -> sdk.events.contains("connected 0"));

        // The third argument is the recipient (private-b) and the fourth is the sender, whose
        // UserTarget carries the uid twice.
        TextMessage text = new TextMessage("", AppContext.getSessionId(), new UserTarget("private-b", null),
                new UserTarget("private-a", "private-a"));
        text.setText("hello b");
        // sendMessage returns the stored ChatMessage at once in LOADING. The server's result later
        // moves it to SUCCESS and fires one onMessageUpdated.
        ChatMessage sent = manager.sendMessage(text);
        assertEquals(MessageStatus.LOADING, sent.getStatus());
        Await.until("send result", () -> sent.getStatus() == MessageStatus.SUCCESS && window.updates == 1);

        MediaMessage voice = new MediaMessage("", AppContext.getSessionId(), new UserTarget("private-a", null),
                new UserTarget("private-b", "private-b"));
        // 60 frames of 20 ms each give the 1200 ms duration set next.
        voice.setVoiceStream(amrFrames(60));
        voice.setDuration(1200);
        // The extra is JSON with code 1 and the sender's nickname, avatar and level. The manager
        // reads the nickname from it into the user cache, as checked below.
        voice.setExtra(ByteText.encode(new JSONObject().put("code", 1).put("nickname", "Bee").put("avatar", "b.png")
                .put("level", 1).toString()));
        peer.sendMessage(voice);
        Await.until("voice stored", () -> window.news.size() == 1);

        // A start id of 0 pages from the newest row. Rows come back oldest first, so the sent text
        // is at index 0 and the received voice at index 1.
        List<ChatMessage> stored = manager.getLocalMessages("private-b", 10, 0);
        assertEquals(2, stored.size());
        assertEquals("hello b", stored.get(0).getText());
        assertEquals(MessageStatus.SUCCESS, stored.get(0).getStatus());
        assertEquals(MessageType.EMT_MIX_VOICEFILE_EX, stored.get(1).getMessageType());
        assertEquals("private-b", stored.get(1).getSenderId());
        // The URL that the upload set on the peer's MediaMessage is the one stored for the
        // received voice.
        assertEquals(voice.getUrl(), stored.get(1).getVoiceUrl());
        assertEquals(Long.valueOf(1200), stored.get(1).getDuration());
        assertTrue(stored.get(1).isUnread());
        assertEquals("Bee", manager.userInfoCache.loadRecord("private-b", false, manager).getNickname());
        // Passing the voice's db id with limit 1 returns the one row older than it, the text.
        assertEquals(1, manager.getLocalMessages("private-b", 1, stored.get(1).getDbId()).size());

        // after a new login the offline list holds only what was missed: the voice's receipt is in
        Await.until("voice receipt", () -> ChatServer.receipts().contains(voice.getMessageId()));
        // logout(false) ends the session but keeps the registered listeners, so Sdk still hears
        // "disconnected 0".
        manager.logout(false);
        Await.until("logged out", () -> sdk.events.contains("disconnected 0"));
        TextMessage away = text("private-b", "private-a", "while away");
        peer.sendMessage(away);
        // The message id becomes non-zero once the server has taken the message.
        Await.until("sent while away", () -> away.getMessageId() != 0);
        // Both are cleared so the next ready waits for the new start-up and news holds only
        // messages delivered after it.
        window.init = null;
        window.news.clear();
        ChatRoomManager again = ready("app-private", "private-a");
        Await.until("the missed text", () -> !window.news.isEmpty());
        // a live text queues behind whatever the offline list stores
        peer.sendMessage(text("private-b", "private-a", "back again"));
        Await.until("the live text", () -> "back again".equals(window.news.get(window.news.size() - 1).getText()));
        // The already-received voice is not delivered again, and the missed text comes before the
        // live one.
        assertEquals(List.of("while away", "back again"), window.news.stream().map(ChatMessage::getText).toList());
        // The four rows are hello b, the voice, while away and back again.
        assertEquals(4, again.getLocalMessages("private-b", 10, 0).size());
        peer.logout();
    }

    /**
     * Builds a text from one uid to another in the same shape as the private test: the recipient
     * target has a null second part and the sender target repeats its uid.
     */
    private static TextMessage text(String from, String to, String text) {
        TextMessage message = new TextMessage("", AppContext.getSessionId(), new UserTarget(to, null),
                new UserTarget(from, from));
        message.setText(text);
        return message;
    }

    @Test
    public void roomsAreCreatedEnteredLeftAndDeleted() {
        ChatRoomManager manager = ready("app-rooms", "rooms-user");
        Room mine = new Room();
        // 0 means created, and mine is filled with the new room.
        assertEquals(0, manager.createRoom("Den", mine));
        Room again = new Room();
        // A second create by the same user returns -2 and fills the Room with the user's existing
        // room, hence the equal ids.
        assertEquals(-2, manager.createRoom("Other", again));
        assertEquals(mine.getRoomId(), again.getRoomId());

        // Room ids are passed to getRoomInfo as strings.
        Room info = manager.getRoomInfo(String.valueOf(mine.getRoomId()));
        assertEquals("Den", info.getRoomName());
        assertEquals("rooms-user", info.getCreatorId());

        List<Room> offices = manager.getOfficeRooms(0, 30);
        assertEquals(2, offices.size());
        // Only the room at index 1 is checked to be OFFICE; that room is then entered.
        assertEquals(RoomType.OFFICE, offices.get(1).getType());
        Room office = offices.get(1);
        manager.setCurrentRoom(office);
        Await.until("room entered", () -> sdk.events.contains("entered " + office.getRoomId() + " 0"));
        assertEquals(office, manager.getCurrentRoom());
        // The current room is cleared at once, while the SDK's "left" event arrives later and is
        // awaited separately.
        manager.leaveCurrentRoom();
        assertNull(manager.getCurrentRoom());
        Await.until("room left", () -> sdk.events.contains("left " + office.getRoomId()));

        // deleteCommonRoom acts on the room set as common. Once it is deleted, getRoomInfo returns
        // null for its id.
        manager.setCommonRoom(mine);
        assertTrue(manager.deleteCommonRoom());
        assertNull(manager.getRoomInfo(String.valueOf(mine.getRoomId())));
    }

    @Test
    public void reportsUserInfoAdsSettingsAndLogout() throws Exception {
        // app-ads gets two ads and app-ads-b only one. findGameAd returns the ad put with 0 where
        // the app key has one, otherwise the other ad.
        GameApiServer.putAd("app-ads", "everywhere", 1);
        GameApiServer.putAd("app-ads", "this game", 0);
        GameApiServer.putAd("app-ads-b", "everywhere", 1);
        ChatRoomManager manager = ready("app-ads", "ads-user");

        ChatMessage message = new ChatMessage();
        message.setSenderId("ads-user");
        message.setMessageType(MessageType.EMT_MIX_TEXT);
        message.setText("rude words");
        // Text and voice reports return true. For voice, the report carries contentType 1 and the
        // voice URL as content.
        assertTrue(manager.reportMessage(message));
        message.setMessageType(MessageType.EMT_MIX_VOICEFILE_EX);
        message.setVoiceUrl("http://portal.example:8080/voice/1");
        assertTrue(manager.reportMessage(message));
        JSONObject report = GameApiServer.reports().get(GameApiServer.reports().size() - 1);
        assertEquals(1, report.getInt("contentType"));
        assertEquals("http://portal.example:8080/voice/1", report.getString("content"));
        message.setMessageType(MessageType.EMT_MIX_RICH_TEXT);
        int reports = GameApiServer.reports().size();
        // A rich-text message is refused: false is returned and the server's report count stays
        // the same.
        assertFalse(manager.reportMessage(message));
        assertEquals(reports, GameApiServer.reports().size());

        assertEquals("player ads-user", manager.getUserInfo("ads-user").getNickname());
        assertEquals("this game", manager.findGameAd().getName());
        // newInstance makes a separate manager for another app key, which is ready once its own
        // loading ends.
        ChatRoomManager other = ChatRoomManager.newInstance("app-ads-b", "ads-other");
        Await.until("second manager loaded", other::isReady, 20000);
        assertEquals("everywhere", other.findGameAd().getName());

        manager.setVoiceEnabled(false);
        manager.setTextEnabled(false);
        Await.until("connected", () -> sdk.events.contains("connected 0"));
        // chatMode is static. Logout resets it from 1 to 0.
        ChatRoomLayout.chatMode = 1;
        manager.logout(false);
        assertEquals(0, ChatRoomLayout.chatMode);
        Await.until("session ended, listeners kept", () -> sdk.events.contains("disconnected 0"));

        window.init = null;
        sdk.events.clear();
        ChatRoomManager again = ready("app-ads", "ads-user");
        // Both switches read false after a new login, so they outlive the logout.
        assertFalse(again.isVoiceEnabled());
        assertFalse(again.isTextEnabled());
        Await.until("connected again", () -> sdk.events.contains("connected 0"));
        // The event count before logout(true), used to show Sdk hears nothing afterwards.
        int heard = sdk.events.size();
        again.logout(true);
        // A listener added after logout(true) still hears the disconnect, while the old Sdk's
        // count is unchanged, so logout(true) drops the existing listeners.
        Sdk fresh = new Sdk();
        again.getApiClient().addStatusListener(fresh);
        Await.until("session ended, listeners dropped", () -> fresh.events.contains("disconnected 0"));
        assertEquals(heard, sdk.events.size());
    }

    @Test
    public void receivedVoiceDownloadsOnceForTwoListenersAndPlaysInTurn() throws Exception {
        ChatRoomManager manager = ready("app-voice", "voice-user");
        Await.until("connected", () -> sdk.events.contains("connected 0"));
        MediaMessage voice = new MediaMessage("", AppContext.getSessionId(), new UserTarget("voice-peer", null),
                new UserTarget("voice-user", "voice-user"));
        voice.setVoiceStream(amrFrames(60));
        voice.setDuration(1200);
        manager.sendMessage(voice);
        Await.until("voice uploaded", () -> voice.getUrl() != null);
        String url = voice.getUrl();
        // Downloaded voices are saved in the voice dir under a name that AppContext.toFileName
        // derives from the URL.
        String path = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(url);
        // Gives ShadowMediaPlayer a 1000 ms clip with no preparation delay for this path, so
        // playback can start and end on the looper clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayer player = AudioPlayer.getInstance();
        // The player is a singleton, so the queue and current item are cleared of anything left
        // from earlier tests.
        player.clearQueue();
        player.stopCurrent();
        List<String> played = new ArrayList<>();
        player.setListener(new PlayerListener() {
            public void onStart(RequestParam item) {
                played.add(item.getValue());
            }

            public void onStop(RequestParam item) {
            }
        });

        DownloadManager.getInstance().download(manager, url, new RoomVoiceCallback(manager));
        DownloadManager.getInstance().download(manager, url, new RoomVoiceCallback(manager));
        // Both requests for one URL share a single DownloadEntry with 2 listeners, so the file is
        // fetched once.
        assertEquals(2, ((DownloadEntry) DownloadManager.getInstance().tasks.get(url)).listeners.size());
        Await.until("first listener plays", () -> played.size() == 1);
        assertEquals(DownloadStatus.COMPLETED, DownloadManager.getInstance().getStatus(url, false));
        byte[] file = Files.readAllBytes(Paths.get(path));
        // The saved file begins with the 6-byte AMR header, although the sent stream held frames
        // only.
        assertEquals("#!AMR\n", new String(file, 0, 6, "US-ASCII"));
        // 6 header bytes plus 60 frames of 32 bytes: 6 + 1920 = 1926.
        assertEquals(6 + 60 * 32, file.length);
        assertEquals(path, player.getCurrentItem().getValue());

        // 1000 ms ends the first clip, and the second listener's queued play of the same file then
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, played.size());
        assertEquals(path, played.get(1));
    }

    @Test
    public void localMessagesArePagedFromTheNewestPerAppKeyAndUser() {
        ChatRoomManager manager = ready("app-db", "db-a");
        String[][] rows = { { "app-db", "db-a", "one" }, { "app-other", "db-a", "other app" },
                { "app-db", "db-c", "other user" }, { "app-db", "db-a", "two" }, { "app-db", "db-a", "three" } };
        // Rows go straight into the store with insertRecord(appKey, userId, message, false,
        // SUCCESS). Only the app-db and db-a rows, one, two and three, belong to this manager.
        for (String[] row : rows) {
            TextMessage text = new TextMessage("", 1, new UserTarget("db-b", null), new UserTarget(row[1], row[1]));
            text.setText(row[2]);
            manager.messageStore.insertRecord(row[0], row[1], text, false, MessageStatus.SUCCESS);
        }
        // Limit 2 from the newest gives two and three, oldest first. The other app's and other
        // user's rows are skipped even though they were inserted between them.
        List<ChatMessage> newest = manager.getLocalMessages("db-b", 2, 0);
        assertEquals(2, newest.size());
        assertEquals("two", newest.get(0).getText());
        assertEquals("three", newest.get(1).getText());
        // Using "two"'s db id as the start returns only older rows, so the single result is "one".
        List<ChatMessage> older = manager.getLocalMessages("db-b", 2, newest.get(0).getDbId());
        assertEquals(1, older.size());
        assertEquals("one", older.get(0).getText());
    }

    @Test
    public void refusedPrivateSendEndsDisconnectedAlsoInTheStore() {
        ChatRoomManager manager = ready("app-fail", "fail-a");
        Await.until("connected", () -> sdk.events.contains("connected 0"));
        TextMessage text = new TextMessage("", AppContext.getSessionId(), new UserTarget("no one", null),
                new UserTarget("fail-a", "fail-a"));
        text.setText("lost");
        // The stub refuses the recipient "no one". Both the returned message and its stored row
        // end in DISCONNETED, with one update fired.
        ChatMessage sent = manager.sendMessage(text);
        Await.until("refusal", () -> sent.getStatus() == MessageStatus.DISCONNETED && window.updates == 1);
        assertEquals(MessageStatus.DISCONNETED,
                ((ChatMessage) manager.getLocalMessages("no one", 1, 0).get(0)).getStatus());
    }

    @Test
    public void oneMalformedAdKeepsTheManagerNotReady() throws Exception {
        GameApiServer.putAd("app-bad-ad", "fine", 0);
        // An ad with a null name beside a valid one makes start-up report FALSE and leaves isReady
        // false.
        GameApiServer.putAd("app-bad-ad", null, 1);
        ChatRoomManager manager = start("app-bad-ad", "bad-ad-user");
        Await.until("failed start-up", () -> window.init == Boolean.FALSE, 20000);
        assertFalse(manager.isReady());
    }

    @Test
    public void failedDownloadIsToldAndRetriedAndVoiceOffKeepsARoomVoiceSilent() throws Exception {
        ChatRoomManager manager = ready("app-dl", "dl-user");
        String missing = "http://portal.example:8080/AppPortlet_V2/File/99999";
        List<String> heard = new ArrayList<>();
        // The URL is absent from the server, so the callback is told once of the failure and the
        // status becomes FAILED.
        DownloadManager.getInstance().download(manager, missing, heard::add);
        Await.until("failure told", () -> heard.size() == 1);
        assertEquals(DownloadStatus.FAILED, DownloadManager.getInstance().getStatus(missing, false));
        // Requesting a FAILED URL again starts a new attempt, which tells its callback exactly
        // once, bringing the count to 2.
        DownloadManager.getInstance().download(manager, missing, heard::add);
        Await.until("retry told, once", () -> heard.size() == 2);

        Await.until("connected", () -> sdk.events.contains("connected 0"));
        MediaMessage voice = new MediaMessage("", AppContext.getSessionId(), new UserTarget("dl-peer", null),
                new UserTarget("dl-user", "dl-user"));
        voice.setVoiceStream(amrFrames(60));
        manager.sendMessage(voice);
        Await.until("voice uploaded", () -> voice.getUrl() != null);
        String path = FileUtils.getVoiceDir() + "/" + AppContext.toFileName(voice.getUrl());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayer.getInstance().clearQueue();
        AudioPlayer.getInstance().stopCurrent();
        // With voice off, RoomVoiceCallback must not queue playback.
        manager.setVoiceEnabled(false);
        DownloadManager.getInstance().download(manager, voice.getUrl(), new RoomVoiceCallback(manager));
        // This second callback shares the download; reaching 3 shows it has finished, after which
        // the player still has no current item.
        DownloadManager.getInstance().download(manager, voice.getUrl(), heard::add);
        Await.until("voice downloaded", () -> heard.size() == 3);
        assertNull(AudioPlayer.getInstance().getCurrentItem());
    }

    @Test
    public void playerPlaysTheNewestQueuedRequestNextUntilClearedOrStopped() {
        AudioPlayer player = AudioPlayer.getInstance();
        player.clearQueue();
        player.stopCurrent();
        List<String> started = new ArrayList<>();
        player.setListener(new PlayerListener() {
            public void onStart(RequestParam item) {
                started.add(item.getValue());
            }

            public void onStop(RequestParam item) {
            }
        });
        for (String name : new String[] { "a", "b", "c", "d", "e", "f" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // a starts at once while b and c wait. The newest waiting item plays next, so c comes
        // before b. The 3000 ms idle covers three 1000 ms clips.
        player.play("a", "a");
        player.play("b", "b");
        player.play("c", "c");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("a", "c", "b"), started);

        // d starts at once because the player is idle, and e waits.
        player.play("d", "d");
        player.play("e", "e");
        // Clearing the queue drops e and stopping ends d, so only f plays afterwards.
        player.clearQueue();
        player.stopCurrent();
        assertNull(player.getCurrentItem());
        player.play("f", "f");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("a", "c", "b", "d", "f"), started);
    }

    /** An AMR body: frames of mode 7 (header 0x3C and 31 bytes). */
    static ByteArrayOutputStream amrFrames(int count) {
        // No "#!AMR\n" file header is written: 60 frames give 60 × 32 = 1920 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            out.write(0x3C);
            out.write(new byte[31], 0, 31);
        }
        return out;
    }
}
