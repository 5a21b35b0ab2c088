/*
 * Implements the room chat client API on top of an Endpoint. Room and message calls check their
 * input, take a packet from a PacketType template, attach the room or message, and hand the packet
 * to the endpoint. Downloads and history queries are instead submitted as request objects to the
 * RequestFactory and return a ResultFuture. The listener lists, entered-room table and request
 * list are created here and given to the ChatHandler built in the constructor. The client adds
 * itself as a status and room listener, so its onRegistered drives a one-off device registration
 * recorded in SharedPreferences.
 */
package com.taldelor.api360.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import com.taldelor.api360.Callback;
import com.taldelor.api360.MessageListener;
import com.taldelor.api360.RoomApi;
import com.taldelor.api360.RoomListener;
import com.taldelor.api360.StatusListener;
import com.taldelor.api360.core.AppContext;
import com.taldelor.api360.core.Callbacks;
import com.taldelor.api360.core.ConfigStore;
import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.model.ChatType;
import com.taldelor.api360.model.Message2;
import com.taldelor.api360.model.Room;
import com.taldelor.api360.net.Endpoint;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.ResultFuture;
import com.taldelor.api360.net.packet.EnterRoomReq;
import com.taldelor.api360.net.packet.LeaveRoomReq;
import com.taldelor.api360.net.packet.RoomSendMsgReq;
import com.taldelor.api360.net.packet.ShortMsgReq;
import com.taldelor.api360.net.request.BaseRequest;
import com.taldelor.api360.net.request.GetOfflineMsgListRequest;
import com.taldelor.api360.net.request.RegMachineRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRoomClient
  implements RoomApi, StatusListener, RoomListener
{
  
 protected String appKey;
 protected String uid;

 protected Hashtable enteredRooms =new Hashtable();
 /**
  * The three listener lists are plain ArrayLists; the add and clear methods here synchronize on
  * the list object itself, which is what keeps changes consistent with code iterating them on
  * other threads.
  */
 protected ArrayList statusListeners = new ArrayList();
 protected ArrayList roomListeners = new ArrayList();
 protected ArrayList messageListeners = new ArrayList();
 protected ArrayList requests = new ArrayList();
 protected ConfigStore configStore;
 protected Endpoint netClient;
  private RequestFactory executor;
  private ConfigStore settings;
  private Callbacks storage;
  private AppContext appContext;
  /**
   * Read and set under the client's monitor in onRegistered; true while a registration attempt may
   * be in progress, and set back to false by RegisterFlagWriter.
   */
  protected boolean registering = false;
 
  /**
   * Adds itself to the room and status lists before the handler is built, so the client's own
   * callbacks are in those lists from the start.
   */
  public BaseRoomClient(AppContext appContext, String appKey, String uid, Callbacks callbacks, ConfigStore configStore, RequestFactory executor, ConfigStore settings, boolean isWorkerThreadEnabled) {
    this.addRoomListener(this);
    this.addStatusListener(this);
    this.appContext = appContext;
    this.storage = callbacks;
    this.executor = executor;
    // The handler receives references to the same collection objects held in these fields, so
    // later add and clear calls on this client act on the lists the handler was given.
    this.netClient = new ChatHandler(appContext, this, callbacks, this.enteredRooms, this.statusListeners, this.roomListeners, this.messageListeners, this.requests, executor, configStore, isWorkerThreadEnabled);
    this.appKey = appKey;
    this.uid = uid;
    this.configStore = configStore;
    this.settings = settings;
  }

  @Override
  public final String getUid() {
    return this.uid;
  }

  public final String getAppKey() {
    return this.appKey;
  }

  @Override
  public final void logout() {
    this.netClient.reset();
  }

  @Override
  public final void addStatusListener(StatusListener listener) {
    if (listener == null)
      return;
    synchronized (this.statusListeners) {
      // contains() uses equals, so adding the same listener twice leaves one entry; null is
      // ignored before the lock is taken.
      if (this.statusListeners.contains(listener))
        return;
      this.statusListeners.add(listener);
    }
  }

  @Override
  public void enterRoom(Room room) {
    // A null room or an id of 0 or less is rejected before anything reaches the endpoint; for null
    // the message reads "invalid room.null".
    if ((room == null) || (room.getId() <= 0L)) {
      throw new InvalidParameterException("invalid room." + room);
    }
    EnterRoomReq localEnterGroupReq = (EnterRoomReq)PacketType.C2U_REQ_ENTER_ROOM_API.copy();
    localEnterGroupReq.setRoomId(room.getId());
    RoomHolder localGroupHolder = new RoomHolder();
    localGroupHolder.room=room;
    // The RoomHolder attachment is how notifiers later recover the room: RoomEnterFailNotifier
    // reads it from the packet and ResultNotifier from the packet's parent.
    localEnterGroupReq.setAttachment(localGroupHolder);
    this.netClient.handle(localEnterGroupReq);
  }

  @Override
  public final void leaveRoom(Room room) {
    // Same validation and attachment scheme as enterRoom, so a bad room throws here instead of
    // producing a packet.
    if ((room == null) || (room.getId() <= 0L))
      throw new InvalidParameterException("invalid room." + room);
    LeaveRoomReq localLeaveGroupReq = (LeaveRoomReq)PacketType.C2U_REQ_LEAVE_ROOM_API.copy();
    localLeaveGroupReq.setRoomId(room.getId());
    RoomHolder localGroupHolder = new RoomHolder();
    localGroupHolder.room=room;
    localLeaveGroupReq.setAttachment(localGroupHolder);
    this.netClient.handle(localLeaveGroupReq);
  }

  @Override
  public final void sendMessage(Message2 message) {
    // A null message throws NullPointerException at getType; if fromValue returns null the message
    // is dropped and no listener is told.
    ChatType localChatType=ChatType.fromValue(message.getType());
    if (localChatType == null)
      return;
    switch (localChatType) {
    // One-to-one messages go out as a short-message packet, with the message carried in a map
    // under the key "message".
    case TALDELOR_USER:
      ShortMsgReq localShortMessageReq = (ShortMsgReq)PacketType.C2U_REQ_SHORT_MSG_API.copy();
      HashMap localHashMap = new HashMap();
      localHashMap.put("message", message);
      localShortMessageReq.setAttachment(localHashMap);
      this.netClient.handle(localShortMessageReq);
      break;
    // Room messages use the room send packet with the same single-entry map attachment.
    case TALDELOR_ROOM:
      RoomSendMsgReq localGroupSendMsgReq = (RoomSendMsgReq)PacketType.C2U_REQ_ROOM_SENDMSG_API.copy();
      HashMap localHashMap1 = new HashMap();
      localHashMap1.put("message", message);
      localGroupSendMsgReq.setAttachment(localHashMap1);
      this.netClient.handle(localGroupSendMsgReq);
      break;
    // Any other chat type is ignored without error.
    default:
      break;
    }
  }

  @Override
  public final void addMessageListener(MessageListener listener) {
    if (listener == null)
      return;
    synchronized (this.messageListeners) {
      if (this.messageListeners.contains(listener))
        return;
      this.messageListeners.add(listener);
    }
  }

  @Override
  public final void addRoomListener(RoomListener listener) {
    if (listener == null)
      return;
    synchronized (this.roomListeners) {
      if (this.roomListeners.contains(listener))
        return;
      this.roomListeners.add(listener);
    }
  }

  @Override
  public final ResultFuture download(String url, String path, byte[] header, Callback callback) {
    BaseRequest localSendReq = new SendRequest(this, this.appKey, this.uid, url, path, callback, header);
    synchronized (localSendReq) {
      // The request's monitor is held while it is submitted and given its future, so code in the
      // request that synchronizes on itself cannot run before setFuture has stored the future.
      ResultFuture localResultFuture = this.executor.submit(localSendReq);
      localSendReq.setFuture(localResultFuture);
      return localResultFuture;
    }
  }

  @Override
  public final void clearStatusListeners() {
    synchronized (this.statusListeners) {
      this.statusListeners.clear();
      // Clearing also removed the client itself; it is added back inside the same lock so its
      // onRegistered still runs on later registrations.
      addStatusListener(this);
    }
  }

  @Override
  public final void clearMessageListeners() {
    synchronized (this.messageListeners) {
      // Nothing is re-added here because the client is not a MessageListener.
      this.messageListeners.clear();
    }
  }

  @Override
  public final void clearRoomListeners() {
    synchronized (this.roomListeners) {
      this.roomListeners.clear();
      // Re-adds the client so the room list keeps its own entry after clearing.
      addRoomListener(this);
    }
  }

  @Override
  public final void clearRequests() {
    synchronized (this.requests) {
      this.requests.clear();
    }
  }

  /**
   * Empty handlers: the client is its own room listener but takes no action on room events unless
   * a subclass overrides these non-final methods.
   */
  @Override
  public void onRoomEventWithText(String appKey, String uid, Room room, String text, int code)
  {
  }

  @Override
  public void onRoomEvent(String appKey, String uid, Room room, int code)
  {
  }
  
  @Override
  public void onRoomListEvent(String appKey, String uid, Room room, int page, List list, int code)
  {
	  
  }
  
  
  @Override
  public void onRegistered(String appKey, String uid, int code)
  {
    boolean alreadyRegistering;
    // Test-and-set under the client's monitor, so of two concurrent calls only the first sees
    // false and may start a RegisterTask.
    synchronized (this) {
      alreadyRegistering = this.registering;
      this.registering = true;
    }
    // The device is registered at most once per app key and user.
    if (!alreadyRegistering) {
      SharedPreferences localSharedPreferences = this.appContext.getSharedPreferences("taldelor_api_config", Context.MODE_PRIVATE);
      // The preference key is the app key, a dash and the uid; app key "k1" and uid "u7" give
      // "k1-u7". RegisterFlagWriter sets it to true after success.
      if (!localSharedPreferences.getBoolean(String.valueOf(this.appKey) + "-" + this.uid, false))
        new Thread(new RegisterTask(this, localSharedPreferences)).start();
    }
    // The machine request is sent only for a zero code, whether or not a RegisterTask was started
    // above.
    if (code != 0)
      return;
    RegMachineRequest.send(this.appContext.getInfo(), this.executor, this.settings);
  }

  @Override
  public void onDisconnected(String appKey, String uid, int code)
  {
  }

  /**
   * Performs a blocking GET and returns true only when the body parses as JSON whose "status" is
   * 200; every other path ends in false.
   */
  final boolean registerMachine() {
    HttpURLConnection localHttpURLConnection;
    try {
      // Each query value is URL-encoded as UTF-8. String.valueOf turns a null android_id into
      // "null", while a null app key or uid makes encode throw, which the catch below turns into
      // false.
      localHttpURLConnection = (HttpURLConnection)new URL("http://portal.example:8080/AppPortlet_V2/RegMachine?AppKey=" + 
    URLEncoder.encode(this.appKey, "utf-8") + "&PhoneType=" + URLEncoder.encode(Build.MODEL, "utf-8") + "&Platform=android&SysVer=" + 
    URLEncoder.encode(Build.VERSION.RELEASE, "utf-8") + "&IMEI=" + 
    URLEncoder.encode(String.valueOf(Settings.Secure.getString(this.appContext.getContext().getContentResolver(), "android_id")), "utf-8") + "&UID=" + URLEncoder.encode(this.uid, "utf-8")).openConnection();
    }
    catch (Exception localException) {
      localException.printStackTrace();
      return false;
    }
    try {
      localHttpURLConnection.setRequestMethod("GET");
    }
    catch (ProtocolException localProtocolException) {
      localProtocolException.printStackTrace();
      return false;
    }

    try
    {
      // For an HTTP error status getInputStream throws IOException, which the outer catch absorbs
      // before the method returns false.
      InputStream localInputStream = localHttpURLConnection.getInputStream();
      byte[] arrayOfByte = new byte[1024];
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      try {
        int i;
        // Reads in 1024-byte chunks until read returns -1, collecting the whole body before
        // decoding.
        while ((i = localInputStream.read(arrayOfByte)) != -1)
          localByteArrayOutputStream.write(arrayOfByte, 0, i);
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        return false;
      }
      String str = com.taldelor.api360.utils.ByteText.decode(localByteArrayOutputStream.toByteArray());  
      try {
        // A body that is not JSON, or lacks an int "status", is printed and falls through to
        // false.
        JSONObject localJSONObject = new JSONObject(str);
        if (localJSONObject.getInt("status") == 200)
          return true; 
      }
      catch (JSONException localJSONException)
      {
        localJSONException.printStackTrace();
      }
    }
    catch (IOException localIOException)
    {
    	
    }
    finally {
      // The finally block disconnects on every exit from the try, including the early return true.
      if (localHttpURLConnection != null)
        localHttpURLConnection.disconnect();
    }
    return false;
  }

  @Override
  public final void connect(String address)
  {
    this.netClient.onAddressChanged(null);
  }

  @Override
  public final ResultFuture loadMessages(ChatType type, String sessionId, int count)
  {
    // The query carries the chat type, session id, count, this user's uid and the endpoint's
    // current address; RoomMessageNotifier is the runnable that hands query results to message
    // listeners.
    GetOfflineMsgListRequest localQueryRequest = new QueryRequest(this);
    localQueryRequest.setQueryParams(type, sessionId, count, this.uid, this.netClient.getAddress());
    // Same submit-then-setFuture under the request's own lock as download.
    synchronized (localQueryRequest) {
      ResultFuture localResultFuture = this.executor.submit(localQueryRequest);
      localQueryRequest.setFuture(localResultFuture);
      return localResultFuture;
    }
  }

  /**
   * Replaces the endpoint without resetting the previous one; HostRoomClient calls it right after
   * the base constructor has built a ChatHandler.
   */
  public final void setNetClient(Endpoint netClient) {
    this.netClient = netClient;
  }
}
