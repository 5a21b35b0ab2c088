/*
 * Checks a client's login lifecycle against the chat server: first login, heartbeats keeping an
 * idle session alive, logging in again after the server drops the socket, being forced out when
 * the same uid logs in on a second client, and refusal of a bad user. Status records only status
 * callbacks, polled by Await.until while the client adds to them. setUp shortens the static
 * LoginClient.heartbeatInterval shared by every client, and tearDown puts back the value saved in
 * heartbeat.
 */
package com.taldelor.api360.net;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.taldelor.Await;
import com.taldelor.api360.ClientFactory;
import com.taldelor.api360.RoomApi;
import com.taldelor.api360.StatusListener;
import com.taldelor.api360.net.connection.LoginClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

import stubs.ChatServer;
import stubs.Stubs;

/** A client from ClientFactory logs in to the chat server stub through ChatHandler and LoginClient. */
@RunWith(RobolectricTestRunner.class)
public class LoginClientTest {
    /**
     * Read when the instance is built, before setUp overwrites the static.
     */
    private final int heartbeat = LoginClient.heartbeatInterval;

    /** The status listener calls of one client, as text. */
    static final class Status implements StatusListener {
	/**
	 * Synchronized because the test reads the list while client callbacks add to it.
	 */
	final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public void onRegistered(String appKey, String uid, int code) {
	    log.add("registered " + code);
	}

	public void onDisconnected(String appKey, String uid, int code) {
	    log.add("disconnected " + code);
	}

	long count(String line) {
	    return log.stream().filter(line::equals).count();
	}
    }

    @Before
    public void setUp() {
	Stubs.startAll();
	ClientFactory.init(RuntimeEnvironment.getApplication(), "net-key");
	// the server drops a session silent for three intervals
	LoginClient.heartbeatInterval = 300;
    }

    @After
    public void tearDown() {
	LoginClient.heartbeatInterval = heartbeat;
    }

    private static RoomApi connect(String uid, Status status) {
	RoomApi client = ClientFactory.getInstance().createClient(uid);
	client.addStatusListener(status);
	client.connect(null);
	return client;
    }

    /**
     * Runs the main looper over and over while real time passes, so work posted to the main thread
     * keeps running during the wait.
     */
    private static void idle(long millis) throws InterruptedException {
	long end = System.currentTimeMillis() + millis;
	while (System.currentTimeMillis() < end) {
	    shadowOf(Looper.getMainLooper()).idle();
	    Thread.sleep(20);
	}
	shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInKeepsAliveReconnectsAndIsForcedOut() throws InterruptedException {
	Status first = new Status();
	connect("net-1", first);
	Await.until("login", () -> first.count("registered 0") == 1);

	// heartbeats keep the idle session: without them the server drops it and the client logs in again
	idle(2000);
	// 2000 ms spans more than six 300 ms intervals, yet no second login line appeared.
	assertEquals(List.of("registered 0"), first.log);

	ChatServer.drop("net-1");
	// Dropping the socket makes the same client log in again on its own.
	Await.until("login after the server dropped the socket", () -> first.count("registered 0") == 2);

	Status second = new Status();
	connect("net-1", second);
	Await.until("second login", () -> second.count("registered 0") == 1);
	// A second login for the same uid forces the first client out with 303.
	Await.until("first forced out", () -> first.log.contains("disconnected 303"));
	idle(1000);
	// After being forced out the first client did not log in again.
	assertEquals(List.of("registered 0", "registered 0", "disconnected 303"), first.log);
	assertEquals(List.of("registered 0"), second.log);
    }

    @Test
    public void refusesABadLogin() {
	Status status = new Status();
	connect("no such:user", status);
	Await.until("refusal", () -> !status.log.isEmpty());
	// A refused login comes back through onRegistered with the server's code.
	assertEquals(List.of("registered " + ChatServer.BAD_USER), status.log);
    }
}
