/*
 * Stand-in for the chat server the SDK's LoginClient connects to (chatserver.example:8000, TCP).
 * It speaks the SDK's framing (net.connection.TcpChannel) with the SDK's own packet classes: it
 * logs users in (an empty app key or a user name that is empty, has a ':' or white space is
 * refused), gives each the account "uid:chatserver.example:8000", answers heartbeats, drops a
 * session silent for three heartbeat intervals, forces out an older login of the same app and
 * user, keeps room membership, relays room and private messages with server ids and dates, takes
 * receipts, and keeps every message for the offline list (stored()). Everything lives in memory.
 */
package stubs;

import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.connection.TcpChannel;
import com.taldelor.api360.net.packet.ClientOnlineNotify;
import com.taldelor.api360.net.packet.CustomMsgNotify;
import com.taldelor.api360.net.packet.EnterHostRoomReq;
import com.taldelor.api360.net.packet.EnterHostRoomResp;
import com.taldelor.api360.net.packet.EnterRoomReq;
import com.taldelor.api360.net.packet.EnterRoomResp;
import com.taldelor.api360.net.packet.GetOnlineNumResp;
import com.taldelor.api360.net.packet.LeaveRoomReq;
import com.taldelor.api360.net.packet.LeaveRoomResp;
import com.taldelor.api360.net.packet.LoginReq;
import com.taldelor.api360.net.packet.LoginResp;
import com.taldelor.api360.net.packet.MsgReceiptNotify;
import com.taldelor.api360.net.packet.RoomMessagePacket;
import com.taldelor.api360.net.packet.RoomSendMsgReq;
import com.taldelor.api360.net.packet.RoomSendMsgResp;
import com.taldelor.api360.net.packet.ShortMsgNotify;
import com.taldelor.api360.net.packet.ShortMsgReq;
import com.taldelor.api360.net.packet.ShortMsgResp;
import com.taldelor.api360.net.packet.UserLoginReq;
import com.taldelor.api360.net.packet.UserLoginResp;
import com.taldelor.api360.net.packet.UserLogoutReq;
import com.taldelor.api360.net.protocol.MessageType;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChatServer {
    public static final int PORT = 8000;
    public static final String HOST = "chatserver.example";
    /** Room ids from 1 to this exist; 0 and below are invalid (33, shown as 400), above unknown (39, 404). */
    public static final long MAX_ROOM = 999_999_999L;

    // result codes, as ChatHandler.mapErrorCode reads them
    public static final int INVALID_ROOM = 33;
    public static final int BAD_USER = 34;
    public static final int BAD_APP = 35;
    public static final int NOT_FOUND = 39;
    public static final int NOT_IN_ROOM = 40;
    private static final int DEFAULT_HEARTBEAT = 30000;

    /**
     * A relayed message. chatType 0 is private (sessionID the sender's uid, recipient the
     * recipient's uid), 1 a room (sessionID the room id, recipient null). sendAccount is the
     * sender's account, msgType the MessageType ordinal, content the body as sent, sendDate the
     * date in seconds that the message went out with.
     */
    public static final class Stored {
	public final long msgID;
	public final int chatType;
	public final String sessionID;
	public final String sendAccount;
	public final String recipient;
	public final int msgType;
	public final byte[] content;
	public final long sendDate;
	final String appKey;

	Stored(long msgID, int chatType, String sessionID, String sendAccount, String recipient, int msgType,
		byte[] content, long sendDate, String appKey) {
	    this.msgID = msgID;
	    this.chatType = chatType;
	    this.sessionID = sessionID;
	    this.sendAccount = sendAccount;
	    this.recipient = recipient;
	    this.msgType = msgType;
	    this.content = content;
	    this.sendDate = sendDate;
	    this.appKey = appKey;
	}
    }

    private static ServerSocket serverSocket;
    private static final Map<String, Session> users = new HashMap<String, Session>();
    private static final Map<Long, Set<Session>> rooms = new HashMap<Long, Set<Session>>();
    private static final List<Stored> store = new ArrayList<Stored>();
    private static final Set<Long> receipts = new HashSet<Long>();
    private static final SecureRandom random = new SecureRandom();
    private static long lastMsgId;
    private static int lastSessionId;

    private ChatServer() {
    }

    /** Starts the server on PORT; returns at once when it runs already (here or in another class loader). */
    public static synchronized void start() {
	if (serverSocket != null)
	    return;
	ServerSocket socket = null;
	try {
	    socket = new ServerSocket();
	    socket.setReuseAddress(true);
	    socket.bind(new InetSocketAddress(PORT));
	} catch (BindException e) {
	    close(socket);
	    return;
	} catch (IOException e) {
	    throw new UncheckedIOException(e);
	}
	serverSocket = socket;
	daemon(ChatServer::accept, "chat-server");
    }

    public static synchronized List<Stored> stored() {
	return new ArrayList<Stored>(store);
    }

    /** The ids of the messages a recipient has sent a receipt for. */
    public static synchronized Set<Long> receipts() {
	return new HashSet<Long>(receipts);
    }

    /** Pushes a custom message (CustomMsgNotify) to every member of a room. */
    public static void pushCustom(long roomId, int category, long msgType, String content) {
	for (Session member : members(roomId)) {
	    CustomMsgNotify notify = (CustomMsgNotify) PacketType.U2C_NOTIFY_CUSTOM_MSG_API.copy();
	    notify.setMessage(roomId, category, msgType, content);
	    member.send(notify, null);
	}
    }

    /** Pushes a room's online count (GetOnlineNumResp) to its members. */
    public static void pushOnlineNum(long roomId) {
	List<Session> members = members(roomId);
	for (Session member : members) {
	    GetOnlineNumResp resp = (GetOnlineNumResp) PacketType.U2C_RESP_GET_ROOM_ONLINE_NUM.copy();
	    resp.setOnlineNum(0, roomId, members.size());
	    member.send(resp, null);
	}
    }

    /** Delivers a stored message again, with its id, as a repeated delivery would. */
    public static void resend(long msgID) {
	for (Stored message : stored()) {
	    if (message.msgID == msgID)
		deliver(message);
	}
    }

    /** Closes every connection of a user, as a lost network would. */
    public static void drop(String uid) {
	List<Session> sessions;
	synchronized (ChatServer.class) {
	    sessions = new ArrayList<Session>(users.values());
	}
	for (Session session : sessions) {
	    if (uid.equals(session.uid))
		close(session.socket);
	}
    }

    private static void accept() {
	while (true) {
	    try {
		Socket socket = serverSocket.accept();
		daemon(new Session(socket), "chat-session");
	    } catch (IOException e) {
		return;
	    }
	}
    }

    private static synchronized List<Session> members(long roomId) {
	Set<Session> members = rooms.get(roomId);
	return members == null ? new ArrayList<Session>() : new ArrayList<Session>(members);
    }

    private static synchronized Stored keep(int chatType, String sessionID, Session sender, String recipient,
	    MessageType type, byte[] content) {
	Stored message = new Stored(++lastMsgId, chatType, sessionID, sender.account, recipient, type.ordinal(),
		content, System.currentTimeMillis() / 1000, sender.appKey);
	store.add(message);
	return message;
    }

    /** Room messages reach the room's members but the sender, private ones the recipient's session. */
    private static void deliver(Stored message) {
	String senderId = message.sendAccount.split(":")[0];
	MessageType type = MessageType.values()[message.msgType];
	if (message.chatType == 1) {
	    long roomId = Long.parseLong(message.sessionID);
	    for (Session member : members(roomId)) {
		if (member.account.equals(message.sendAccount))
		    continue;
		RoomMessagePacket packet = (RoomMessagePacket) PacketType.U2C_NOTIFY_ROOM_RECVTMSG_API.copy();
		packet.setRoomId(roomId);
		packet.setMessage(message.msgID, message.sendDate, senderId, message.sendAccount, type, message.content);
		member.send(packet, null);
	    }
	} else {
	    Session recipient;
	    synchronized (ChatServer.class) {
		recipient = users.get(message.appKey + "\n" + message.recipient);
	    }
	    if (recipient != null) {
		ShortMsgNotify packet = (ShortMsgNotify) PacketType.U2C_NOTIFY_SHORT_MSG_API.copy();
		packet.setMessage(message.msgID, message.sendDate, senderId, message.sendAccount, type, message.content);
		recipient.send(packet, null);
	    }
	}
    }

    private static boolean validUser(String name) {
	return name != null && name.matches("[^:\\s]{1,64}");
    }

    private static void daemon(Runnable task, String name) {
	Thread thread = new Thread(task, name);
	thread.setDaemon(true);
	thread.start();
    }

    private static void close(java.io.Closeable closeable) {
	try {
	    if (closeable != null)
		closeable.close();
	} catch (IOException e) {
	    // closing anyway
	}
    }

    /** One client connection. Until the user logs in it answers only the two login steps. */
    private static final class Session implements Runnable {
	final Socket socket;
	private OutputStream out;
	private byte[] key;
	private int sessionId;
	String appKey;
	volatile String uid;
	volatile String account;
	private final Set<Long> joined = new LinkedHashSet<Long>();

	Session(Socket socket) {
	    this.socket = socket;
	}

	@Override
	public void run() {
	    try {
		socket.setSoTimeout(3 * DEFAULT_HEARTBEAT);
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
		while (true) {
		    Packet packet = TcpChannel.readFrame(in);
		    if (packet == null)
			continue;
		    packet.setKey(key);
		    packet.decrypt();
		    if (packet.getStatus() != 3)
			handle(packet);
		}
	    } catch (IOException | RuntimeException e) {
		// connection closed, silent too long, or not speaking the protocol
	    } finally {
		end();
	    }
	}

	private void handle(Packet packet) throws IOException {
	    if (packet instanceof LoginReq) {
		login((LoginReq) packet);
	    } else if (packet instanceof UserLoginReq) {
		userLogin((UserLoginReq) packet);
	    } else if (account == null) {
		return;
	    } else if (packet instanceof ClientOnlineNotify) {
		send(PacketType.C2U_NOTIFY_CLIENT_ONLINE_API.copy(), packet);
	    } else if (packet instanceof UserLogoutReq) {
		send(PacketType.U2C_RESP_LOGOUT_API.copy(), packet);
		close(socket);
	    } else if (packet instanceof EnterRoomReq) {
		long roomId = ((EnterRoomReq) packet).getRoomId();
		EnterRoomResp resp = (EnterRoomResp) PacketType.U2C_RESP_ENTER_ROOM_API.copy();
		resp.setResult(enter(roomId), roomId, roomId);
		send(resp, packet);
	    } else if (packet instanceof EnterHostRoomReq) {
		long roomId = ((EnterHostRoomReq) packet).getRoomId();
		EnterHostRoomResp resp = (EnterHostRoomResp) PacketType.U2C_RESP_ENTER_HOST_ROOM_API.copy();
		resp.setResult(enter(roomId), roomId, roomId);
		send(resp, packet);
		if (resp.getResultCode() == 0)
		    pushOnlineNum(roomId);
	    } else if (packet instanceof LeaveRoomReq) {
		long roomId = ((LeaveRoomReq) packet).getRoomId();
		synchronized (ChatServer.class) {
		    leave(roomId);
		}
		LeaveRoomResp resp = (LeaveRoomResp) PacketType.U2C_RESP_LEAVE_ROOM_API.copy();
		resp.setRoomId(roomId);
		send(resp, packet);
	    } else if (packet instanceof RoomSendMsgReq) {
		RoomSendMsgReq req = (RoomSendMsgReq) packet;
		Stored message = null;
		synchronized (ChatServer.class) {
		    if (joined.contains(req.getRoomId()))
			message = keep(1, String.valueOf(req.getRoomId()), this, null, req.getMessageType(), req.getContent());
		}
		RoomSendMsgResp resp = (RoomSendMsgResp) PacketType.U2C_RESP_ROOM_SENDMSG_API.copy();
		if (message == null)
		    resp.setResult(NOT_IN_ROOM, 0, 0);
		else
		    resp.setResult(0, message.msgID, message.sendDate);
		send(resp, packet);
		if (message != null)
		    deliver(message);
	    } else if (packet instanceof ShortMsgReq) {
		ShortMsgReq req = (ShortMsgReq) packet;
		String[] to = String.valueOf(req.getAccount()).split(":");
		Stored message = null;
		if (to.length == 3 && validUser(to[0]))
		    message = keep(0, uid, this, to[0], req.getMessageType(), req.getContent());
		ShortMsgResp resp = (ShortMsgResp) PacketType.U2C_RESP_SHORT_MSG_API.copy();
		if (message == null)
		    resp.setResult(NOT_FOUND, 0, 0);
		else
		    resp.setResult(0, message.msgID, message.sendDate);
		send(resp, packet);
		if (message != null)
		    deliver(message);
	    } else if (packet instanceof MsgReceiptNotify) {
		synchronized (ChatServer.class) {
		    receipts.add(((MsgReceiptNotify) packet).getMessageId());
		}
	    }
	}

	private void login(LoginReq req) throws IOException {
	    LoginResp resp = (LoginResp) PacketType.L2C_RESP_LOGIN_API.copy();
	    if (req.getAppKey() == null || req.getAppKey().isEmpty()) {
		resp.setResult(BAD_APP, new byte[0]);
		send(resp, req);
		return;
	    }
	    appKey = req.getAppKey();
	    if (req.getHeartbeat() > 0)
		socket.setSoTimeout(3 * req.getHeartbeat());
	    synchronized (ChatServer.class) {
		sessionId = ++lastSessionId;
	    }
	    key = new byte[8];
	    random.nextBytes(key);
	    resp.setResult(0, key);
	    send(resp, req);
	}

	private void userLogin(UserLoginReq req) {
	    UserLoginResp resp = (UserLoginResp) PacketType.U2C_RESP_LOGIN_API.copy();
	    String name = req.getUsername();
	    if (appKey == null || account != null || !validUser(name)) {
		resp.setResult(BAD_USER, "");
		send(resp, req);
		return;
	    }
	    Session older;
	    synchronized (ChatServer.class) {
		uid = name;
		account = name + ":" + HOST + ":" + PORT;
		older = users.put(appKey + "\n" + uid, this);
	    }
	    if (older != null) {
		older.send(PacketType.U2C_SYN_FORCE_LOGOUT_API.copy(), null);
		close(older.socket);
	    }
	    resp.setResult(0, account);
	    send(resp, req);
	}

	/** Joins a valid room and returns 0, or returns the refusal. */
	private int enter(long roomId) {
	    if (roomId <= 0)
		return INVALID_ROOM;
	    if (roomId > MAX_ROOM)
		return NOT_FOUND;
	    synchronized (ChatServer.class) {
		joined.add(roomId);
		Set<Session> members = rooms.get(roomId);
		if (members == null)
		    rooms.put(roomId, members = new LinkedHashSet<Session>());
		members.add(this);
	    }
	    return 0;
	}

	/** Called holding the ChatServer lock. */
	private void leave(long roomId) {
	    joined.remove(roomId);
	    Set<Session> members = rooms.get(roomId);
	    if (members != null) {
		members.remove(this);
		if (members.isEmpty())
		    rooms.remove(roomId);
	    }
	}

	/** A response carries the serial of its request; pushed packets carry 0. */
	synchronized void send(Packet packet, Packet request) {
	    packet.setSessionId(sessionId);
	    packet.setSerial(request == null ? 0 : request.getSerial());
	    packet.setKey(key);
	    try {
		TcpChannel.writeFrame(out, packet);
	    } catch (IOException | RuntimeException e) {
		close(socket);
	    }
	}

	private void end() {
	    synchronized (ChatServer.class) {
		if (uid != null)
		    users.remove(appKey + "\n" + uid, this);
		for (Long roomId : new ArrayList<Long>(joined))
		    leave(roomId);
	    }
	    close(socket);
	}
    }
}
