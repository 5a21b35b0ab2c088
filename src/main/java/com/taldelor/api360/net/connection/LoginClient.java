package com.taldelor.api360.net.connection;

import com.taldelor.api360.core.RequestFactory;
import com.taldelor.api360.net.Endpoint;
import com.taldelor.api360.net.Packet;
import com.taldelor.api360.net.PacketType;
import com.taldelor.api360.net.events.status.ConnectionStatusPacket;
import com.taldelor.api360.net.events.status.DisconnectPacket;
import com.taldelor.api360.net.events.status.ErrorPacket;
import com.taldelor.api360.net.packet.ForceLogoutNotify;
import com.taldelor.api360.net.packet.LoginReq;
import com.taldelor.api360.net.packet.LoginResp;
import com.taldelor.api360.net.packet.UserLoginReq;
import com.taldelor.api360.net.packet.UserLoginResp;
import com.taldelor.api360.net.types.LoginMode;
import com.taldelor.api360.utils.Logger;

import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One endpoint's connection to the chat server (host:port). It connects, logs in (LoginReq; then
 * UserLoginReq, encrypted from there on with the key LoginResp gives), sets the endpoint's address
 * to the account the server gives, sends a heartbeat every heartbeatInterval ms, and hands every
 * packet it reads to the endpoint's process, a response with the request it answers as parent.
 * Packets to send go through the endpoint's accept first; those sent before the login completes
 * wait for it. What happens to the connection reaches the endpoint as status packets:
 * ErrorPacket with the login result (0, the server's refusal, or 304 when the server cannot be
 * reached or the connection ends before the login completes); DisconnectPacket 303 when a newer
 * login of the same user forces this one out, and 0 after logout; ConnectionStatusPacket when a
 * logged-in connection is lost, so the endpoint logs in again. Once closed it stays closed, and
 * each packet it has not had answered comes back to process with status 5.
 */
public final class LoginClient implements Runnable {
    /** The service tag every packet carries as its payload; PacketType registers them under it. */
    public static final byte[] defaultTag = { 'i', 'm' };
    /** The older service's tag: its packets carry the sender's id where its name would be. */
    public static final byte[] OLD_SERVICE_TAG = { 'i', 'm', '0' };
    /** Milliseconds between heartbeats. The server drops a session silent for three of them. */
    public static volatile int heartbeatInterval = 30000;

    private static final String TAG = "LoginClient";
    private static final int NO_CONNECTION = 304;
    private static final int FORCED_OUT = 303;
    private static Set<Integer> answered;

    private final Endpoint endpoint;
    private final String appKey;
    private final String server;
    private final LoginMode mode;
    private final String version;
    private final int interval = heartbeatInterval;
    private String username;
    private final TcpChannel channel = new TcpChannel();
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(r -> {
	Thread thread = new Thread(r, "chat-send");
	thread.setDaemon(true);
	return thread;
    });
    private final List<Packet> waiting = new ArrayList<Packet>();
    private final Map<Integer, Packet> pending = new ConcurrentHashMap<Integer, Packet>();
    private int serial;
    private int sessionId;
    private volatile boolean loggedIn;
    private volatile long loginTime;
    private volatile boolean closed;
    private volatile boolean leaving;

    /** The request factory and the settings are the SDK's; the connection needs neither. */
    public LoginClient(Endpoint endpoint, String appKey, String server, LoginMode mode, String uid,
	    RequestFactory requestFactory, String version, Properties config) {
	this.endpoint = endpoint;
	this.appKey = appKey;
	this.server = server;
	this.mode = mode;
	this.username = uid;
	this.version = version;
    }

    /** Logs in under this name instead of the uid; null keeps the uid. */
    public void setUsernameOverride(String username) {
	if (username != null)
	    this.username = username;
    }

    public void start() {
	Thread reader = new Thread(this, "chat-read");
	reader.setDaemon(true);
	reader.start();
    }

    public boolean isClosed() {
	return closed;
    }

    public void sendPacket(Packet packet) {
	synchronized (waiting) {
	    if (!closed && !loggedIn) {
		waiting.add(packet);
		return;
	    }
	}
	submit(packet, true);
    }

    /** Sends UserLogoutReq when logged in, then closes with DisconnectPacket 0. */
    public void logout() {
	leaving = true;
	if (!loggedIn) {
	    finish(new DisconnectPacket(0));
	    return;
	}
	try {
	    sender.execute(() -> {
		write(PacketType.C2U_REQ_LOGOUT_API.copy(), false);
		finish(new DisconnectPacket(0));
	    });
	} catch (RejectedExecutionException e) {
	    finish(new DisconnectPacket(0));
	}
    }

    @Override
    public void run() {
	String[] address = server.split(":");
	try {
	    channel.connect(address[0], Integer.parseInt(address[1]));
	} catch (RuntimeException e) {
	    Logger.error(TAG, "cannot connect to " + server + ": " + e);
	    finish(new ErrorPacket(NO_CONNECTION));
	    return;
	}
	if (closed) {
	    // logged out while connecting
	    channel.close();
	    return;
	}
	LoginReq login = (LoginReq) PacketType.C2L_REQ_LOGIN_API.copy();
	login.setLogin(appKey, mode, version, interval);
	submit(login, false);
	try {
	    sender.scheduleAtFixedRate(this::heartbeat, interval, interval, TimeUnit.MILLISECONDS);
	    while (!closed) {
		Packet packet = channel.poll();
		if (packet != null)
		    receive(packet);
	    }
	} catch (RuntimeException e) {
	    Logger.log(TAG, "connection ended: " + e);
	    // the server closes the connection once it has the logout
	    if (leaving)
		finish(new DisconnectPacket(0));
	    else
		finish(loggedIn ? new ConnectionStatusPacket(username) : new ErrorPacket(NO_CONNECTION));
	}
    }

    private void receive(Packet packet) {
	synchronized (waiting) {
	    // once closed, the requests have come back as failed
	    if (closed)
		return;
	    if (packet.getGroup() != 0) {
		Packet request = pending.remove(packet.getSerial());
		if (request != null && request.getCmdId() == packet.getGroup())
		    packet.setParent(request);
	    }
	}
	if (packet instanceof LoginResp) {
	    LoginResp resp = (LoginResp) packet;
	    int code = resp.getStatus() == 3 ? NO_CONNECTION : resp.getResultCode();
	    if (code != 0) {
		finish(new ErrorPacket(code));
		return;
	    }
	    sessionId = resp.getSessionId();
	    channel.setKey(resp.getSessionKey());
	    UserLoginReq req = (UserLoginReq) PacketType.C2U_REQ_LOGIN_API.copy();
	    req.setUsername(username);
	    submit(req, false);
	} else if (packet instanceof UserLoginResp) {
	    UserLoginResp resp = (UserLoginResp) packet;
	    int code = resp.getStatus() != 0 ? NO_CONNECTION : resp.getResultCode();
	    if (code != 0) {
		finish(new ErrorPacket(code));
		return;
	    }
	    endpoint.setAddress(resp.getAccount());
	    loginTime = System.currentTimeMillis();
	    List<Packet> queued;
	    synchronized (waiting) {
		loggedIn = true;
		queued = new ArrayList<Packet>(waiting);
		waiting.clear();
	    }
	    for (Packet p : queued)
		submit(p, true);
	    deliver(new ErrorPacket(0));
	} else if (packet instanceof ForceLogoutNotify) {
	    finish(new DisconnectPacket(FORCED_OUT));
	} else {
	    deliver(packet);
	}
    }

    /** A connection whose heartbeats go unanswered for three intervals is taken as lost. */
    private void heartbeat() {
	if (!loggedIn)
	    return;
	try {
	    if (System.currentTimeMillis() - Math.max(channel.getLastHeartbeat(), loginTime) > 3L * interval)
		channel.close();
	    else
		write(PacketType.C2U_NOTIFY_CLIENT_ONLINE_API.copy(), false);
	} catch (RuntimeException e) {
	    Logger.error(TAG, "heartbeat: " + e);
	}
    }

    private void submit(Packet packet, boolean build) {
	try {
	    sender.execute(() -> write(packet, build));
	} catch (RejectedExecutionException e) {
	    fail(packet);
	}
    }

    /**
     * Runs on the send thread. With build the endpoint's accept fills the packet first; a packet
     * it refuses goes back to process as it is.
     */
    private void write(Packet packet, boolean build) {
	if (build && !closed && !endpoint.accept(packet)) {
	    deliver(packet);
	    return;
	}
	boolean open;
	synchronized (waiting) {
	    open = !closed;
	    if (open) {
		packet.setSessionId(sessionId);
		packet.setSerial(++serial);
		if (awaitsReply(packet.getCmdId()))
		    pending.put(packet.getSerial(), packet);
	    }
	}
	if (!open) {
	    fail(packet);
	    return;
	}
	try {
	    channel.send(packet);
	} catch (UncheckedIOException e) {
	    // The reader sees the closed socket and ends the connection.
	    channel.close();
	} catch (RuntimeException e) {
	    Logger.error(TAG, "cannot encode " + packet + ": " + e);
	    pending.remove(packet.getSerial());
	    fail(packet);
	}
    }

    private void finish(Packet event) {
	List<Packet> unanswered;
	synchronized (waiting) {
	    if (closed)
		return;
	    closed = true;
	    unanswered = new ArrayList<Packet>(waiting);
	    waiting.clear();
	    unanswered.addAll(pending.values());
	    pending.clear();
	}
	// sends still queued run and, finding the connection closed, come back failed
	sender.shutdown();
	channel.close();
	for (Packet packet : unanswered)
	    fail(packet);
	deliver(event);
    }

    private void fail(Packet packet) {
	packet.setStatus(5);
	deliver(packet);
    }

    private void deliver(Packet packet) {
	try {
	    endpoint.process(packet);
	} catch (RuntimeException e) {
	    Logger.error(TAG, "process " + packet + ": " + e);
	}
    }

    /** Whether a response names this command as its request (PacketType's second arguments). */
    private static synchronized boolean awaitsReply(int cmdId) {
	if (answered == null) {
	    answered = new HashSet<Integer>();
	    for (PacketType type : PacketType.values())
		answered.add(type.copy().getGroup());
	}
	return answered.contains(cmdId);
    }
}
