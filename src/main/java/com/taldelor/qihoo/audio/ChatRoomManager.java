/*
 * Runs a chat session for one app key and user: it logs in over HTTP, then fetches the world room,
 * the user's own common room, a first page of office rooms and the ad list, and after that handles
 * the realtime client's message, status and room callbacks. The constructor queues a LoadTask on
 * one background executor shared by all instances, and the load result reaches the main thread as
 * InitTask or InitFailedTask. Incoming room messages become ChatMessage entries in the world or
 * current-room lists, while private ones go to RecordSendTask. Outgoing messages carry their
 * ChatMessage as a tag so that status callbacks can update it. login has to succeed first, because
 * it sets the session token that every later request sends.
 */
package com.taldelor.qihoo.audio;

import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.Toast;

import com.taldelor.api360.MessageListener;
import com.taldelor.api360.RoomApi;
import com.taldelor.api360.StatusListener;
import com.taldelor.api360.model.ChatTarget;
import com.taldelor.api360.model.ChatType;
import com.taldelor.api360.model.MediaMessage;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.RichMessage;
import com.taldelor.api360.model.TextMessage;
import com.taldelor.api360.model.UserTarget;
import com.taldelor.api360.net.protocol.MessageType;
import com.taldelor.api360.utils.ByteText;
import com.taldelor.api360.utils.Logger;
import com.taldelor.qihoo.AssetImageLoader;
import com.taldelor.qihoo.PopupRegistry;
import com.taldelor.qihoo.UserProfile;
import com.taldelor.qihoo.layout.ChatRoomLayout;
import com.taldelor.qihoo.model.Ad;
import com.taldelor.qihoo.model.AdScope;
import com.taldelor.qihoo.model.ChatMessage;
import com.taldelor.qihoo.model.MessageStatus;
import com.taldelor.qihoo.model.Room;
import com.taldelor.qihoo.model.RoomType;
import com.taldelor.qihoo.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the realtime client's message, status and room listener. apiClient is never assigned in
 * this class, so it must be set from outside before onRegistered, setCurrentRoom, leaveCurrentRoom
 * or sendMessage run, or those calls throw.
 */
public class ChatRoomManager implements MessageListener, StatusListener,
        com.taldelor.api360.RoomListener {

    /**
     * Local store for private messages. insertRecord returns the row id kept as a ChatMessage's
     * dbId, updateStatus rewrites a row's status, and queryRecords serves getLocalMessages.
     */
    StorageFacade messageStore = new StorageFacade();

    /**
     * Despite its type name, this is used here only to save the voice and text switches, keyed by
     * app key and user id.
     */
    MessageSender settingsStore = new MessageSender();

    /**
     * Holds User records; loadRooms saves the logged-in user here with user type 0.
     */
    RecordManager userInfoCache = new RecordManager();
    
    /**
     * Static and single-threaded, so the load tasks of every instance run one at a time, in the
     * order they were queued.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Null until loadAds succeeds. isReady needs it non-null, but an empty list counts as loaded.
     */
    private List ads;
    
    /**
     * The room entered besides the world room, or null. onRegistered enters it again after a
     * successful reconnect.
     */
    private Room currentRoom;

    /**
     * Live world-room messages, capped by appendMessage. getWorldMessages returns this same list
     * object, so a caller sees later appends.
     */
    private List worldMessages = new ArrayList();

    private List pendingMessages = new ArrayList();

    /**
     * Messages of currentRoom only. leaveCurrentRoom and logout clear it.
     */
    private List roomMessages = new ArrayList();
    
    /**
     * The first page of office rooms (index 0, count 30), fetched once during loading. Null if
     * that request failed.
     */
    private List officeRooms;

    /**
     * Keeps loadRooms from running twice at once. It is reset only on failure; after a successful
     * load it stays true, and isReady already makes loadRooms return early.
     */
    private boolean connecting = false;

    boolean voiceEnabled;

    /**
     * When false, showMessageNotice shows nothing.
     */
    boolean textEnabled;

    /**
     * Bound to the main looper, so its tasks and messages run on the UI thread even when they are
     * sent from the loader thread. The what codes 0, 1 and 2 are scheduled and cancelled
     * throughout this class; MessageHandler decides what each one does.
     */
    private Handler handler = new MessageHandler(this, Looper.getMainLooper());

    RoomApi apiClient;

    private String appKey;

    /**
     * Passed to login as the access token in the request body.
     */
    String accessToken;
    
    /**
     * Set only by a successful login, from the response's token field. buildAuthHeaders sends it
     * on every request, so the login request itself carries a null TOKEN header the first time.
     */
    private String sessionToken;

    /**
     * Null until login succeeds. Many methods read its user id without a null check and throw
     * before then.
     */
    UserProfile currentUser;

    Room worldRoom;

    /**
     * May be a blank Room (app key and user id only) when the server reports that the user has no
     * room.
     */
    Room commonRoom;

    RoomListener roomListener;

    private BiConsumer<String, Map<String, Object>> gameListener;
    
    /**
     * Set true when a message arrives that the open chat view is not showing, and false when it is
     * read or when the room is left.
     */
    private boolean notifying;
    
	/**
	 * Keeps the last disconnect toast so that the next one cancels it instead of stacking on top
	 * of it.
	 */
	private Toast toast;
    
    /**
     * Each endpoint takes a JSON body through HttpHelper.post with buildAuthHeaders and answers
     * JSON whose integer status field is 200 on success.
     */
    private static final String LOGIN_URL = "https://chatserver.example:8443/gameApi/client/Login";
    private static final String GET_USER_URL = "https://chatserver.example:8443/gameApi/client/GetUser";
    private static final String GET_USER_ROOM_URL = "https://chatserver.example:8443/gameApi/client/GetUserRoom";
    private static final String CREATE_ROOM_URL = "https://chatserver.example:8443/gameApi/client/CreateRoom";
    private static final String DEL_ROOM_URL = "https://chatserver.example:8443/gameApi/client/DelRoom";
    private static final String GET_ROOMS_URL = "https://chatserver.example:8443/gameApi/client/GetRooms";
    private static final String GET_ROOM_INFO_URL = "https://chatserver.example:8443/gameApi/client/GetRoomInfo";
    private static final String CREATE_REPORT_URL = "https://chatserver.example:8443/gameApi/client/CreateReport";
    private static final String GET_APP_AD_URL = "https://chatserver.example:8443/gameApi/client/GetAd";

    /**
     * Loading starts at once in the background, so the object can be used before it is ready;
     * isReady tells when it is.
     */
    public ChatRoomManager(String appKey, String accessToken) {
        this.appKey = appKey;
        this.accessToken = accessToken;
        initAsync();
    }

    /**
     * Can be called again after a failed load; the guard in loadRooms drops it if a load is
     * already running or has succeeded.
     */
    public void initAsync() {
    	executor.execute(new LoadTask(this));
    }
    
    /**
     * Blocking network sequence, run off the main thread: login, cache the user, then the world
     * room, common room, office rooms and ads. If any of the five stays null, or any step throws,
     * it takes the failure path. For example, when login returns null, the getUserId call on the
     * next line throws a NullPointerException and the catch branch runs.
     */
    public void loadRooms() {
        if (isReady() || connecting) {
            return;
        }
        
        connecting = true;
        
        try {
            // Also sets sessionToken, which every request after this one needs.
            currentUser = login(getAppKey(), accessToken);
            User user = new User();
            user.setUserId(currentUser.getUserId());
            user.setAvatar(currentUser.getAvatar());
            user.setNickname(currentUser.getNickname());
            user.setUserType(0);
            userInfoCache.saveRecord(user);

            // Posts handler message 1 immediately; the same happens before and after most requests
            // below.
            sendKeepAlive();

            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            // The room type is sent as the enum's ordinal, so reordering RoomType changes what the
            // server receives.
            params.put("type", RoomType.WORLD.ordinal());
            String ret = HttpHelper.post(
                    GET_ROOMS_URL, params.toString(),
                    buildAuthHeaders());
            if (ret == null) {
                worldRoom = null;
            } else {
                JSONObject json = new JSONObject(ret);
                if (json.getInt("status") != 200) {
                    worldRoom = null;
                } else {
                    JSONArray roomArray = json.getJSONArray("entities");
                    Room room = new Room();
                    // Only the first entry is used. An empty array makes getJSONObject(0) throw,
                    // which leads to the catch branch.
                    JSONObject obj = roomArray.getJSONObject(0);
                    room.setAppKey(getAppKey());
                    room.setUserId(currentUser.getUserId());
                    room.setRoomId(obj.getLong("roomId"));
                    room.setRoomName(obj.getString("roomName"));
                    room.setType(RoomType.WORLD);
                    worldRoom = room;
                }
            }

            params = new JSONObject();
            params.put("appkey", getAppKey());
            params.put("qid", currentUser.getUserId());
            ret = HttpHelper.post(GET_USER_ROOM_URL, params.toString(),
                    buildAuthHeaders());
            if (ret == null) {
                commonRoom = null;
            } else {
                JSONObject json = new JSONObject(ret);
                if (json.getInt("status") != 200) {
                    commonRoom = null;
                } else {
                    // A 200 reply with no entity means the user owns no room. A blank Room is
                    // stored anyway, so commonRoom is non-null and isReady can still pass; no room
                    // id or type is set on it.
                    if (!json.has("entity")) {
                        commonRoom = new Room();
                        commonRoom.setAppKey(getAppKey());
                        commonRoom.setUserId(currentUser.getUserId());
                    } else {
                        JSONObject obj = json.getJSONObject("entity");
                        Room room = new Room();
                        room.setAppKey(getAppKey());
                        room.setUserId(currentUser.getUserId());
                        room.setRoomId(obj.getLong("roomId"));
                        room.setRoomName(obj.getString("roomName"));
                        room.setType(RoomType.COMMON);
                        // In the user's own room the creator is the user, unlike getRoomInfo,
                        // which takes the creator from the reply.
                        room.setCreatorId(currentUser.getUserId());
                        commonRoom = room;
                        sendKeepAlive();
                    }
                }
            }
            officeRooms= getOfficeRooms(0, 30);
            ads = loadAds();
            // All five results must be non-null; isReady also posts message 1.
            if (isReady()) {
                handler.post(new InitTask(this));
            } else {
                connecting = false;
                // Earlier pending message 0 entries are dropped first, so exactly one is queued,
                // 10 s out. A posted task is message 0 too, so InitFailedTask is posted after.
                handler.removeMessages(0);
                handler.sendEmptyMessageDelayed(0, 10000);
                handler.post(new InitFailedTask(this));
            }
        } catch (Exception e) {
            // Clearing the flag lets the delayed message 0 or a later initAsync start a new load.
            connecting = false;
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 10000);
            handler.post(new InitFailedTask(this));
        }
    }

    /**
     * Fills the caller's room and returns 0 on status 200, -2 on status 2003, and -1 for any other
     * status, a null reply or an exception. A 2003 reply still fills room from its entity; if that
     * entity is missing, getJSONObject throws and the result is -1.
     */
    public int createRoom(String roomName, Room room) {
        sendKeepAlive();
        try {
            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            JSONObject json = new JSONObject();
            json.put("qid", currentUser.getUserId());
            json.put("roomName", roomName);
            // The request always asks for a COMMON room, sent as that enum's ordinal.
            json.put("type", RoomType.COMMON.ordinal());
            params.put("room", json);
            String response = HttpHelper.post(
                    CREATE_ROOM_URL, params.toString(),
                    buildAuthHeaders());
            if (response == null) {
                return -1;
            } else {
                json = new JSONObject(response);
                // Only 200 and 2003 go on to read the entity; for example, a reply with status 401
                // returns -1 and leaves room untouched.
                if (json.getInt("status") != 200
                        && json.getInt("status") != 2003) {
                    return -1;
                }
                JSONObject roomJson = json.getJSONObject("entity");
                room.setAppKey(getAppKey());
                room.setUserId(currentUser.getUserId());
                room.setRoomId(roomJson.getLong("roomId"));
                room.setRoomName(roomName);
                room.setCreatorId(currentUser.getUserId());
                room.setType(RoomType.COMMON);
                if (json.getInt("status") == 2003)
                    return -2;
                else if (json.getInt("status") == 200)
                    return 0;
                else
                    return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns null on any failure, which keeps isReady false. A missing picUrl or url becomes an
     * empty string, and a missing adName or scope throws and makes the whole list null.
     */
    private List loadAds() {
        sendKeepAlive();
        try {
            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            String response = HttpHelper.post(
                    GET_APP_AD_URL, params.toString(),
                    buildAuthHeaders());
            if (response == null) {
                return null;
            } else {
                JSONObject json = new JSONObject(response);
                if (json.getInt("status") != 200) {
                    return null;
                }
                JSONArray adArray = json.getJSONArray("entities");
                List results = new ArrayList();
                for (int i = 0; i < adArray.length(); i++) {
                    JSONObject adJson = adArray.getJSONObject(i);
                    Ad ad = new Ad();
                    ad.setName(adJson.getString("adName"));
                    if (adJson.has("picUrl"))
                        ad.setPicUrl(adJson.getString("picUrl"));
                    else
                        ad.setPicUrl("");
                    if (adJson.has("url"))
                        ad.setUrl(adJson.getString("url"));
                    else
                        ad.setUrl("");
                    ad.setScope(AdScope.fromValue(adJson.getInt("scope")));
                    results.add(ad);
                }
                return results;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * pos and size are sent as the server's index and count. The result is null on failure and an
     * empty list when the page has no entries. currentUser must already be set.
     */
    public List getOfficeRooms(int pos, int size) {
        sendKeepAlive();
        try {
            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            params.put("type", RoomType.OFFICE.ordinal());
            params.put("index", pos);
            params.put("count", size);
            String response = HttpHelper.post(
                    GET_ROOMS_URL, params.toString(),
                    buildAuthHeaders());
            if (response == null) {
                return null;
            } else {
                JSONObject json = new JSONObject(response);
                if (json.getInt("status") != 200) {
                    return null;
                }
                JSONArray roomArray = json.getJSONArray("entities");
                List results = new ArrayList();
                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject roomJson = roomArray.getJSONObject(i);
                    Room room = new Room();
                    room.setAppKey(getAppKey());
                    room.setUserId(currentUser.getUserId());
                    room.setRoomId(roomJson.getLong("roomId"));
                    room.setRoomName(roomJson.getString("roomName"));
                    room.setType(RoomType.OFFICE);
                    results.add(room);
                }
                return results;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up a common room by id. The creator comes from the reply's qid rather than the current
     * user. Message 1 is posted only on success, and any failure returns null.
     */
    public Room getRoomInfo(String roomId) {
        try {
            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            params.put("roomId", roomId);
            params.put("type", RoomType.COMMON.ordinal());
            String response = HttpHelper.post(
                    GET_ROOM_INFO_URL, params.toString(),
                    buildAuthHeaders());
            if (response == null) {
                return null;
            } else {
                JSONObject json = new JSONObject(response);
                if (json.getInt("status") != 200) {
                    return null;
                }
                JSONObject roomJson = json.getJSONObject("entity");
                Room room = new Room();
                room.setAppKey(getAppKey());
                room.setUserId(currentUser.getUserId());
                room.setRoomId(roomJson.getLong("roomId"));
                room.setRoomName(roomJson.getString("roomName"));
                room.setType(RoomType.COMMON);
                room.setCreatorId(roomJson.getString("qid"));
                sendKeepAlive();
                return room;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Used by every request. TOKEN is whatever sessionToken holds at call time, null before the
     * first successful login.
     */
    private Map buildAuthHeaders() {
        HashMap headers = new HashMap();
        headers.put("APP_KEY", getAppKey());
		headers.put("TOKEN", sessionToken );
        return headers;
    }

    public void setRoomListener(RoomListener listener) {
        roomListener = listener;
    }

    public Room getCommonRoom() {
        return commonRoom;
    }

    public void setCommonRoom(Room room) {
        // Only replaces the field; nothing is sent to the server or to the realtime client.
        sendKeepAlive();
        commonRoom = room;
    }

    public Room getWorldRoom() {
        sendKeepAlive();
        return worldRoom;
    }

    /**
     * Status 0 means the client registered: it re-enters the world room and the current room and
     * asks for private history (type TALDELOR_USER, count 99999). For any other status, message 1
     * is set to fire 5 s later.
     */
    @Override
    public void onRegistered(String appKey, String username,
            int connectionStatus) {
        // Clearing first means that, for a non-zero status, exactly one message 1 is pending
        // afterwards, 5 s out.
        handler.removeMessages(1);
        if (connectionStatus == 0)
            handler.removeMessages(1);
        else
            handler.sendEmptyMessageDelayed(1, 5000);
        // Rooms are entered again on every successful registration, so a reconnect restores
        // membership without the caller doing anything.
        if (connectionStatus == 0 && worldRoom != null)
            apiClient.enterRoom(new com.taldelor.api360.model.Room(worldRoom
                    .getRoomId()));
        if (connectionStatus == 0 && currentRoom != null)
            apiClient.enterRoom(new com.taldelor.api360.model.Room(currentRoom
                    .getRoomId()));

        if (connectionStatus == 0)
            apiClient.loadMessages(ChatType.TALDELOR_USER,
                    null, 99999);
        // Reads currentUser without a check, so this callback needs a completed login.
        messageStore.listRecords(getAppKey(), currentUser.getUserId());
    }

    /**
     * 0 cancels the handler's pending 0, 1 and 2 messages. 303 cancels them too, shows a toast
     * only while a chat view exists, and exits the popup UI. Any other code replaces the network
     * toast and queues message 1 in 10 s without clearing earlier ones, so each such call adds one
     * more pending message 1.
     */
    @Override
    public void onDisconnected(String appKey, String username, int errorCode) {
        if (errorCode == 0) {
            handler.removeMessages(1);
            handler.removeMessages(0);
            handler.removeMessages(2);
        } else if (errorCode == 303) {
            handler.removeMessages(1);
            handler.removeMessages(0);
            handler.removeMessages(2);
            if (PopupRegistry.getInstance().getChatView() != null)
                Toast.makeText(PopupRegistry.getInstance().getContext(), "您的账号在别处登录",
                        Toast.LENGTH_SHORT).show();
            PopupRegistry.getInstance().exit();
        } else {
        	if(toast!=null)
        		toast.cancel();
        	toast=Toast.makeText(PopupRegistry.getInstance().getContext(),
                    "您的网络已断开",  Toast.LENGTH_SHORT);
        	toast.show();
            handler.sendEmptyMessageDelayed(1, 10000);
        }
    }

    /**
     * The message's tag must be the ChatMessage set by sendMessage, since it is cast without a
     * check. Code 400 also reports a room error, and 500 shows a toast. Every non-zero code ends
     * as DISCONNETED; for example, 500 gives the toast and then that status.
     */
    @Override
    public void onMessageStatus(String appKey, String username, Message2 message,
            int errorCode) {
        Logger.log("", "on send " + errorCode);
        ChatMessage msg = (ChatMessage) message.getTag();
        if (errorCode == 400) {
            msg.setStatus(MessageStatus.DISCONNETED);
            if (roomListener != null) {
                // For code 400 the target is cast to a room, so this branch expects room messages.
                com.taldelor.api360.model.Room room = (com.taldelor.api360.model.Room) message
                        .getTarget();
                roomListener.onRoomError(Long
                        .valueOf(room.getId()));
            }
        } else if (errorCode == 500) {
            Toast.makeText(PopupRegistry.getInstance().getContext(), "您已被禁言",
                    Toast.LENGTH_SHORT).show();
        }

        if (errorCode == 0) {
            msg.setStatus(MessageStatus.SUCCESS);

        } else {
            msg.setStatus(MessageStatus.DISCONNETED);
        }
        if (msg.getDbId() != null) {
            messageStore.updateStatus(msg.getDbId().longValue(), msg.getStatus());
        }
        // The listener is told after the status and any stored row have changed, so it can redraw
        // from the updated ChatMessage.
        if (roomListener != null) {
            roomListener.onMessageUpdated();
        }
    }

    /**
     * Only text, rich and media messages are handled; any other type is dropped. Room messages are
     * turned into ChatMessages here and routed to a list, while private ones are filled in and
     * passed to RecordSendTask on PopupRegistry's executor.
     */
    @Override
    public void onMessage(String appKey, String username, Message2 message) {
        if (message instanceof TextMessage || message instanceof RichMessage
                || message instanceof MediaMessage) {
            ChatMessage chatMessage = new ChatMessage();
            if (message.getTarget() instanceof com.taldelor.api360.model.Room) {
                com.taldelor.api360.model.Room room = (com.taldelor.api360.model.Room) message
                        .getTarget();
                chatMessage.setAppKey(getAppKey());
                chatMessage.setUserId(currentUser.getUserId());
                chatMessage.setMessageId(Long.valueOf(message.getMessageId()));
                chatMessage.setTime(message.getDate());
                chatMessage.setSenderId(message.getSender().getId());
                chatMessage.setTargetId(room.getId()+"");
                chatMessage.setExtra(message.getExtra());
                // Target type 1 marks a room message; the private branch uses 0.
                chatMessage.setTargetType(Integer.valueOf(1));
                if (message instanceof TextMessage) {
                    chatMessage.setText(((TextMessage) message).getText());
                    chatMessage.setMessageType(MessageType.EMT_MIX_TEXT);
                } else if (message instanceof MediaMessage) {
                    MediaMessage media = ((MediaMessage) message);
                    chatMessage.setDuration(Long.valueOf(media.getDuration()));
                    chatMessage.setMessageType(MessageType.EMT_MIX_VOICEFILE_EX);
                    chatMessage.setVoiceUrl(media.getUrl());
                } else if (message instanceof RichMessage) {
                    // Rich content arrives as bytes and is decoded to text that must be JSON with
                    // code 1. Anything else, including text that is not JSON, drops the message
                    // before it is listed or reported.
                    chatMessage.setText(ByteText.decode(((RichMessage) message).getContent()));
                    chatMessage.setMessageType(MessageType.EMT_MIX_RICH_TEXT);


                    JSONObject json;
                    try {
                        json = new JSONObject(chatMessage.getText());
                        int code = json.getInt("code");
                        if (code != 1)
                            return;
                    } catch (JSONException e) {
                        return;
                    }

                }
                chatMessage.setDisplayed(true);
                // The world room is checked first. A message for a room that is neither the world
                // room nor the current one goes into no list, but the listener below is still
                // told.
                if (room.getId() == worldRoom.getRoomId()) {
                    appendMessage(worldMessages, chatMessage);
                } 
                else if (currentRoom != null
                        && room.getId() == currentRoom.getRoomId()) {
                    
                    appendMessage(roomMessages, chatMessage);
                    
                    // In a common room, text can raise a notice and voice is downloaded at once
                    // with RoomVoiceCallback; in office rooms neither happens.
                    if (currentRoom.getType() == RoomType.COMMON
                            && message instanceof TextMessage)
                        showMessageNotice(message);
                    
                    if (currentRoom.getType() == RoomType.COMMON
                            && message instanceof MediaMessage)
                        DownloadManager.getInstance().download(this,
                                ((MediaMessage) message).getUrl(),
                                new RoomVoiceCallback(this));
                    
                    // The open chat counts as showing this room only when the room's mode equals
                    // ChatRoomLayout.chatMode; otherwise the message is marked unread.
                    if (currentRoom == null
                            || !currentRoom.getMode().equals(ChatRoomLayout.chatMode))
                        notifying = true;
                    else
                        notifying = false;
                }

                if (roomListener != null) {
                    roomListener.onNewMessage(chatMessage, 1);
                }
            } else {
                String nickName = "";
                String avatar = "";
                int type = 1;
                // Read once, when the message arrives: the open chat's user when private mode (1)
                // is showing a User, otherwise null. Later changes to the open chat do not reach
                // the task below.
                final User user = ((ChatRoomLayout.chatMode == 1) && (ChatRoomLayout.chatTarget instanceof User) ? (User) ChatRoomLayout.chatTarget
                        : null);

                chatMessage.setAppKey(getAppKey());
                chatMessage.setUserId(currentUser.getUserId());
                chatMessage.setMessageId(Long.valueOf(message.getMessageId()));
                chatMessage.setTime(message.getDate());
                chatMessage.setSenderId(message.getSender().getId());
                chatMessage.setTargetId(currentUser.getUserId());
                chatMessage.setExtra(message.getExtra());
                chatMessage.setTargetType(Integer.valueOf(0));

                try {
                    // Code 1 carries the sender's nickname, avatar and level. Code 2 is a system
                    // message and is dropped unless its appkey matches PopupRegistry's; it gets
                    // type 2. With no extra or a parse error, the defaults remain: an empty name
                    // and avatar and type 1.
                    if (chatMessage.getExtra() != null) {
                        JSONObject json = new JSONObject(ByteText.decode(chatMessage.getExtra()));
                        int code = json.getInt("code");
                        if (code == 1) {
                            nickName = json.getString("nickname");
                            avatar = json.getString("avatar");
                            type = json.getInt("level");
                        } else if (code == 2) {
                        	if(!json.getString("appkey").equals(PopupRegistry.getInstance().getAppKey()))
                        		return;
                            type = 2;
                            nickName = json.getString("nickname");
                            avatar = json.getString("avatar");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final int newType = type;
                final String newNickName = nickName;
                final String newAvatar = avatar;

                if (message instanceof TextMessage) {
                    chatMessage.setMessageType(MessageType.EMT_MIX_TEXT);
                    chatMessage.setText(((TextMessage) message).getText());
                } else if (message instanceof MediaMessage) {
                    MediaMessage media = ((MediaMessage) message);
                    chatMessage.setDuration(Long.valueOf(media.getDuration()));
                    chatMessage.setMessageType(MessageType.EMT_MIX_VOICEFILE_EX);
                    chatMessage.setVoiceUrl(media.getUrl());
                    // Private voice is always downloaded, whatever chat is open, with
                    // PrivateVoiceCallback given the captured user and message.
                    DownloadManager.getInstance().download(this,
                            media.getUrl(),
                            new PrivateVoiceCallback(this, user, message));
                } else if (message instanceof RichMessage) {
                    chatMessage.setText(ByteText.decode(((RichMessage) message).getContent()));
                    chatMessage.setMessageType(MessageType.EMT_MIX_RICH_TEXT);

                    JSONObject json;
                    try {
                        json = new JSONObject(chatMessage.getText());
                        int code = json.getInt("code");
                        if (code != 1)
                            return;
                    } catch (JSONException e) {
                        return;
                    }

                }
                // Storing and any follow-up run on PopupRegistry's executor, so this callback
                // returns before the record exists.
                PopupRegistry.getInstance().execute(new RecordSendTask(this, chatMessage, newNickName, newAvatar, newType, message, user, 0));
            }
        }
    }

    // keeps the list bounded: past 500 entries only the messages from index 300 on are kept
    private static void appendMessage(List messages,
            ChatMessage message) {
        // Worked example: at 501 entries the loop copies indices 300 to 500, which is 201 entries,
        // and the new message makes 202. Trimming happens only once the size is over 500, so a
        // list can hold at most 502 entries at this point.
        if (messages.size() > 500) {
            List subList = new ArrayList();
            for (int i = 300; i < messages.size(); i++) {
                subList.add(messages.get(i));
            }
            messages.clear();
            messages.addAll(subList);
        }
        messages.add(message);
    }

    private void showMessageNotice(Message2 message) {
        sendKeepAlive();
        // No notice is shown unless text notices are enabled. The only caller passes a TextMessage,
        // which the cast below relies on.
        if (textEnabled) {
            String sender = null;
            // The suffix depends on the target: one for a room, another for a private message.
            String division = (message.getTarget() instanceof com.taldelor.api360.model.Room) ? " 说:\r\n"
                    : " 对你说:\r\n";
            try {
                // With no extra the method returns before showing anything, so the sender built
                // here is never used.
                if (message.getExtra() == null) {
                    sender = message.getSender().getId() + division;
                    return;
                } else {
                    JSONObject json = new JSONObject(ByteText.decode(message
                            .getExtra()));
                    int code = json.getInt("code");
                    // Code 2 system messages are left to showSystemNotice, so a message gets at
                    // most one notice.
                    if (code == 2)
                        return;

                    String nickname = json.getString("nickname");
                    // An empty nickname falls back to the sender's id; for example, a sender id of
                    // 42 with a blank nickname shows as 42 followed by the suffix and the text.
                    if (ByteText.isEmpty(nickname))
                        nickname = message.getSender().getId();
                    sender = nickname + division;
                }
            } catch (Exception e) {
                e.printStackTrace();
                sender = message.getSender().getId() + division;
            }
            PopupRegistry.getInstance().showNotice(sender + ((TextMessage) message).getText());
        }
    }

    /**
     * Shows an icon-prefixed notice only for private messages whose extra has code 2; anything
     * else, or a parse failure, shows nothing. The caller must pass a TextMessage.
     */
    private void showSystemNotice(Message2 message) {
        sendKeepAlive();
        if (message.getTarget() instanceof UserTarget) {
            try {
                if (message.getExtra() == null) {
                    return;
                }
                JSONObject json = new JSONObject(ByteText.decode(message
                        .getExtra()));
                int code = json.getInt("code");
                if (code != 2)
                    return;
                AssetImageLoader loader = new AssetImageLoader();
                // the leading "ab" is covered by the badge icon
                SpannableStringBuilder builder = new SpannableStringBuilder("ab "
                        + ((TextMessage) message).getText());
                // Level 0 and level 1 each get their own icon; any other level, including a
                // negative one, gets the third.
                int level = json.getInt("level");
                ImageSpan span;
                if (level == 0) {
                    span = new ImageSpan(PopupRegistry.getInstance().getContext(),
                            loader.loadBitmap(PopupRegistry.getInstance().getContext(), "fuli.png"), ImageSpan.ALIGN_BASELINE);
                } else if (level == 1) {
                    span = new ImageSpan(PopupRegistry.getInstance().getContext(),
                            loader.loadBitmap(PopupRegistry.getInstance().getContext(), "liwu.png"), ImageSpan.ALIGN_BASELINE);
                } else {
                    span = new ImageSpan(PopupRegistry.getInstance().getContext(),
                            loader.loadBitmap(PopupRegistry.getInstance().getContext(), "guanli.png"), ImageSpan.ALIGN_BASELINE);
                }
                // The span covers indices 0 and 1, the two placeholder characters, and ends before
                // the space.
                builder.setSpan(span, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                PopupRegistry.getInstance().showNotice(builder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessageList(String appKey, String username,
            List messages, int errorCode) {
        // Any error code drops the whole batch, and nothing is reported to the listener.
        if (errorCode != 0)
            return;
        // Reverses the caller's list in place, then replays each entry through onMessage.
        // History gets the same filtering, notices, voice downloads and RecordSendTask as live
        // messages.
        Collections.reverse(messages);
        for (Message2 msg : (List<Message2>) messages) {
            onMessage(getAppKey(), username, msg);
        }
    }

    /**
     * Two passes, so a GAME ad wins even if a PUBLIC one comes earlier. For example, [PUBLIC a,
     * GAME b] returns b, and [PUBLIC a, PUBLIC c] returns a. Returns null when ads is null or
     * neither scope is present.
     */
    public Ad findGameAd() {
        sendKeepAlive();
        if (ads == null) {
            return null;
        }
        Iterator iterator = ads.iterator();
        while (iterator.hasNext()) {
            Ad ad = (Ad) iterator.next();
            if (ad.getScope() == AdScope.GAME) {
                return ad;
            }
        }
        iterator = ads.iterator();
        while (iterator.hasNext()) {
            Ad ad = (Ad) iterator.next();
            if (ad.getScope() == AdScope.PUBLIC) {
                return ad;
            }
        }
        return null;
    }

    /**
     * 400 reports a room error to the listener. Any non-zero status for the world room queues
     * message 2 in 10 s without clearing an earlier one.
     */
    @Override
    public void onRoomEventWithText(String appKey, String userName,
            com.taldelor.api360.model.Room room, String text, int statusCode) {
        if (statusCode == 400 && roomListener != null) {
            roomListener.onRoomError(Long.valueOf(room.getId()));
        }
        if (statusCode != 0) {
            if (worldRoom != null) {
                if (worldRoom.getRoomId().equals(room.getId()))
                    handler.sendEmptyMessageDelayed(2, 10000);
            }
        }
        sendKeepAlive();
    }

    @Override
    public void onRoomEvent(String appKey, String userName,
            com.taldelor.api360.model.Room room, int statusCode) {

    }

    @Override
    public void onRoomListEvent(String appKey, String userName,
            com.taldelor.api360.model.Room room, int offset, List messages, int statusCode) {

    }

    public String getAppKey() {
        return appKey;
    }

    /**
     * Null before login; unlike most readers of currentUser, this one checks for it.
     */
    public String getUserId() {
        sendKeepAlive();
        if (currentUser == null) {
            return null;
        } else {
            return currentUser.getUserId();
        }
    }

    /**
     * The list fetched during loading; it is not refreshed here.
     */
    public List getCachedOfficeRooms() {
        return officeRooms;
    }

    public Room getCurrentRoom() {
        return currentRoom;
    }

    /**
     * With no current room it enters the new one. With a different room id it leaves the old room
     * first, while the old id is still at hand, and then enters the new one. The same id does
     * nothing. A null argument throws.
     */
    public void setCurrentRoom(Room currentRoom) {
        sendKeepAlive();
        if (this.currentRoom == null) {
            this.currentRoom = currentRoom;
            apiClient.enterRoom(new com.taldelor.api360.model.Room(currentRoom
                    .getRoomId()));
        } else {
            if (this.currentRoom != null
                    && !this.currentRoom.getRoomId().equals(
                            currentRoom.getRoomId())) {
                apiClient.leaveRoom(new com.taldelor.api360.model.Room(this.currentRoom
                        .getRoomId()));
                this.currentRoom = currentRoom;
                apiClient.enterRoom(new com.taldelor.api360.model.Room(
                        currentRoom.getRoomId()));
            }
        }
    }

    /**
     * Leaves the room on the realtime client and clears its messages. With no current room, only
     * the flag and the field are reset.
     */
    public void leaveCurrentRoom() {
        sendKeepAlive();
        if (currentRoom != null) {
             apiClient.leaveRoom(new com.taldelor.api360.model.Room(
                     currentRoom.getRoomId()));
            roomMessages.clear();
        }
        notifying = false;
        currentRoom = null;
    }

    public RoomApi getApiClient() {
        return apiClient;
    }

    /**
     * Tags the outgoing message with the sender's profile as encoded JSON, sends it, and returns a
     * ChatMessage in LOADING state for the caller to show. Room sends are not added to
     * worldMessages or roomMessages here.
     */
    public ChatMessage sendMessage(Message2 message) {
        sendKeepAlive();
        try {
            JSONObject extra = new JSONObject();
            // code is stored as the string "1"; org.json's getInt on the receiving side converts
            // numeric strings, so onMessage reads it as 1.
            extra.put("code", "1");
            extra.put("nickname", currentUser.getNickname());
            extra.put("avatar", currentUser.getAvatar());
            extra.put("level", 1);
            message.setExtra(ByteText.encode(extra.toString()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The message is sent before the ChatMessage is built, and the tag is attached at the end.
        // onMessageStatus reads that tag back as a ChatMessage to update its status.
        apiClient.sendMessage(message);
        ChatTarget target = message.getTarget();
        ChatMessage chatMessage = new ChatMessage();
        if (target instanceof com.taldelor.api360.model.Room) {
            com.taldelor.api360.model.Room room = (com.taldelor.api360.model.Room) target;
            chatMessage.setAppKey(getAppKey());
            chatMessage.setUserId(currentUser.getUserId());
            chatMessage.setMessageId(Long.valueOf(message.getMessageId()));
            chatMessage.setTime(message.getDate());
            chatMessage.setSenderId(message.getSender().getId());
            chatMessage.setTargetId(room.getId() + "");
            chatMessage.setExtra(message.getExtra());
            chatMessage.setTargetType(Integer.valueOf(1));
            if (message instanceof TextMessage) {
                chatMessage.setText(((TextMessage) message).getText());
                chatMessage.setMessageType(MessageType.EMT_MIX_TEXT);
            } else if (message instanceof MediaMessage) {
                MediaMessage media = ((MediaMessage) message);
                chatMessage.setDuration(Long.valueOf(media.getDuration()));
                chatMessage.setMessageType(MessageType.EMT_MIX_VOICEFILE_EX);
                chatMessage.setLocalPath(media.getLocalPath());
                chatMessage.setVoiceUrl(media.getUrl());
            }
            chatMessage.setDisplayed(true);
            chatMessage.setStatus(MessageStatus.LOADING);
        } else {
            chatMessage.setAppKey(getAppKey());
            chatMessage.setUserId(currentUser.getUserId());
            chatMessage.setMessageId(Long.valueOf(message.getMessageId()));
            chatMessage.setTime(message.getDate());
            chatMessage.setSenderId(message.getSender().getId());
            // Any target that is not a room must be a UserTarget, or this cast throws.
            chatMessage.setTargetId(((UserTarget) message.getTarget()).getId());
            chatMessage.setExtra(message.getExtra());
            chatMessage.setTargetType(Integer.valueOf(0));
            if (message instanceof TextMessage) {
                chatMessage.setMessageType(MessageType.EMT_MIX_TEXT);
                chatMessage.setText(((TextMessage) message).getText());
            } else if (message instanceof MediaMessage) {
                MediaMessage media = ((MediaMessage) message);
                chatMessage.setDuration(Long.valueOf(media.getDuration()));
                chatMessage.setMessageType(MessageType.EMT_MIX_VOICEFILE_EX);
                chatMessage.setLocalPath(media.getLocalPath());
                chatMessage.setVoiceUrl(media.getUrl());
            }
            chatMessage.setDisplayed(true);
            chatMessage.setStatus(MessageStatus.LOADING);
            // Only private messages are stored here and get a dbId. Room messages have none, so
            // onMessageStatus skips the store update for them.
            chatMessage.setDbId(Long.valueOf(messageStore.insertRecord(getAppKey(),
                    currentUser.getUserId(), message, false, MessageStatus.LOADING)));
        }
        // Must stay after all fields are set, because onMessageStatus may read this tag to update
        // the status.
        message.setTag(chatMessage);
        return chatMessage;
    }

    public List getWorldMessages() {
        sendKeepAlive();
        return worldMessages;
    }

    /**
     * No common room counts as success. Otherwise status 200 or 2002 returns true, and any other
     * reply, a null reply or an exception returns false. commonRoom itself is left as it was.
     */
    public boolean deleteCommonRoom() {
        sendKeepAlive();

        if (commonRoom == null) {
            return true;
        } else {
            try {
                JSONObject params = new JSONObject();
                params.put("appkey", getAppKey());
                params.put("qid", currentUser.getUserId());
                params.put("roomId", commonRoom.getRoomId());

                String ret = HttpHelper.post(DEL_ROOM_URL, params.toString(),
                        buildAuthHeaders());
                if (ret == null) {
                    return false;
                } else {
                    JSONObject json = new JSONObject(ret);
                    if (json.getInt("status") != 200
                            && json.getInt("status") != 2002) {
                        return false;
                    }
                    return true;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * Returns null on a null reply, a non-200 status, a missing entity or any exception, and
     * sessionToken then keeps its old value. The request's app key comes from getAppKey(), and the
     * user id is trimmed of surrounding spaces.
     */
    public UserProfile login(String appKey, String token) {
        UserProfile profile = null;
        try {
            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            params.put("access_token", token);
            String ret = HttpHelper.post(LOGIN_URL,
                    params.toString(), buildAuthHeaders());
            if (ret == null) {
                profile = null;
            } else {
                JSONObject json = new JSONObject(ret);
                if (json.getInt("status") != 200 || !json.has("entity")) {
                    profile = null;
                } else {
                    JSONObject entityJson = json.getJSONObject("entity");
                    profile = new UserProfile();
                    profile.setAvatar(entityJson.getString("avatar"));
                    profile.setUserId(entityJson.getString("userId").trim());
                    profile.setNickname(entityJson.getString("nickname"));
                    // Taken from the top level of the reply, not from the entity.
                    sessionToken = json.getString("token");
                    Logger.log("", "init taldelor for " + entityJson);
                }
            }
        } catch (Exception e) {
            profile = null;
        }
        return profile;
    }

    public UserProfile getCurrentUser() {
        return currentUser;
    }

    public static ChatRoomManager newInstance(String appKey,
            String accessToken) {
        return new ChatRoomManager(appKey, accessToken);
    }

    /**
     * Also posts message 1 on every call, including the early check in loadRooms.
     */
    public boolean isReady() {
        sendKeepAlive();
        return currentUser != null && worldRoom != null && commonRoom != null && officeRooms != null && ads != null;
    }

    public List getRoomMessages() {
        sendKeepAlive();
        return roomMessages;
    }

    /**
     * Cancels all three handler messages, resets the chat layout's shared static state and the
     * current room, then ends the client session. worldMessages and currentUser are kept.
     */
    public void logout(boolean clearAll) {
        handler.removeMessages(1);
        handler.removeMessages(0);
        handler.removeMessages(2);
        ChatRoomLayout.chatMode = 0;
        ChatRoomLayout.opened = false;
        ChatRoomLayout.chatTarget = null;
        currentRoom = null;
        roomMessages.clear();
        if (apiClient != null) {
            // clearAll drops the client's message, room and status listeners and its pending
            // requests before logging out. Otherwise only the session is ended.
            if (clearAll) {
                apiClient.clearMessageListeners();
                apiClient.clearRequests();
                apiClient.clearRoomListeners();
                apiClient.clearStatusListeners();
            }
            apiClient.logout();
        }
    }

    /**
     * Reads stored private messages for one peer; count and start are passed through to the store
     * unchanged. Needs a logged-in user.
     */
    public List getLocalMessages(String targetId, int count, long start) {
        sendKeepAlive();
        return messageStore.queryRecords(getAppKey(), currentUser.getUserId(), targetId, count, start);
    }

    /**
     * Saved per app key and user, so it needs a logged-in user. Nothing in this class reads the
     * flag besides isVoiceEnabled.
     */
    public void setVoiceEnabled(boolean voiceEnabled) {
        sendKeepAlive();
        this.voiceEnabled = voiceEnabled;
        settingsStore.saveVoiceEnabled(getAppKey(), currentUser.getUserId(),
                voiceEnabled);
    }

    /**
     * Saved per app key and user; showMessageNotice reads this flag.
     */
    public void setTextEnabled(boolean textEnabled) {
        sendKeepAlive();
        this.textEnabled = textEnabled;
        settingsStore.saveTextEnabled(getAppKey(), currentUser.getUserId(), textEnabled);
    }

    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }

    public boolean isTextEnabled() {
        return textEnabled;
    }

    /**
     * Only text (content type 0, with the text) and voice (content type 1, with the voice URL) can
     * be reported; any other type returns false without a request. Success needs status 200 and an
     * entity in the reply.
     */
    public boolean reportMessage(ChatMessage msg) {
        sendKeepAlive();
        try {
            JSONObject params = new JSONObject();
            params.put("appkey", getAppKey());
            params.put("reportId", currentUser.getUserId());
            params.put("targetId", msg.getSenderId());
            if (msg.getMessageType() == MessageType.EMT_MIX_TEXT) {
                params.put("contentType", 0);
                params.put("content", msg.getText());
            } else if (msg.getMessageType() == MessageType.EMT_MIX_VOICEFILE_EX) {
                params.put("contentType", 1);
                params.put("content", msg.getVoiceUrl());
            } else {
                return false;
            }
            String ret = HttpHelper.post(CREATE_REPORT_URL, params.toString(), buildAuthHeaders());
            if (ret == null) {
                return false;
            } else {
                JSONObject json = new JSONObject(ret);
                if (json.getInt("status") != 200)
                    return false;
                if (!json.has("entity"))
                    return false;
                return true;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Safe to call from any thread, since a Handler message is queued to the main looper. Each
     * call adds another message 1 at once.
     */
    public void sendKeepAlive() {
        handler.sendEmptyMessage(1);
    }

    /**
     * Unlike the other requests, the body has no appkey, and the returned user id is the argument
     * rather than a value read from the reply. Null on any failure.
     */
    public User getUserInfo(String qid) {
        sendKeepAlive();
        try {
            JSONObject params = new JSONObject();
            params.put("qid", qid);
            String ret = HttpHelper.post(GET_USER_URL, params.toString(),
                    buildAuthHeaders());
            if (ret == null) {
                return null;
            } else {
                JSONObject json = new JSONObject(ret);
                if (json.getInt("status") != 200)
                    return null;
                if (!json.has("entity"))
                    return null;
                JSONObject entityJson = json.getJSONObject("entity");
                User userInfo = new User();
                userInfo.setAvatar(entityJson.getString("avatar"));
                userInfo.setUserId(qid);
                userInfo.setNickname(entityJson.getString("nickname"));
                return userInfo;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A private text was stored (RecordSendTask, on a background thread). On the main thread it
     * marks unread chat and shows its notices: a system notice for extra code 2, the sender's text
     * otherwise.
     */
    void onNewTextMessage(final TextMessage message) {
        PopupRegistry.getInstance().post(new Runnable() {
            public void run() {
                // Both notice methods run for every message; each one skips the other's case, so
                // code 2 gives a system notice and other codes a text notice.
                notifying = true;
                showSystemNotice(message);
                showMessageNotice(message);
            }
        });
    }

    /** The private text came from the user whose chat is open, so it is read at once. */
    void onTextMessageRead(TextMessage message) {
        PopupRegistry.getInstance().post(new Runnable() {
            public void run() {
                notifying = false;
            }
        });
    }

    /**
     * Hands a window event to the game, such as "onClickAvatar" with the clicked user's values.
     * Nothing happens while the game has set no listener.
     */
    public void execute(String event, Map<String, Object> args) {
        if (gameListener != null) {
            gameListener.accept(event, args);
        }
    }

    /**
     * Replaces any earlier listener; null turns event forwarding off.
     */
    public void setGameListener(BiConsumer<String, Map<String, Object>> listener) {
        gameListener = listener;
    }

	public boolean isNotifying() {
		return notifying;
	}

	/**
	 * Lets the view clear or set the unread flag once it has shown or hidden the chat.
	 */
	public void setNotifying(boolean notifying) {
		this.notifying = notifying;
	}

}
