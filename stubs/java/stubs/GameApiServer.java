/*
 * Stand-in for the game's own API server (the HTTPS JSON endpoints ChatRoomManager names under
 * https://chatserver.example:8443/gameApi/client/). Users, rooms and reports are kept in memory and
 * really handled; Login (the sign-in service) and GetAd (the ad service) are plain stand-ins: any
 * access token that is not refused signs in as the user whose id is the token, and GetAd answers
 * the ads configured with putAd. The certificate is the self-signed one in stubs/gameapi.p12, which
 * start() also makes this JVM's HTTPS clients trust.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameApiServer {
    public static final String HOST = "chatserver.example";
    public static final int PORT = 8443;
    private static final char[] PASSWORD = "stubpass".toCharArray();

    private static boolean started;
    private static long nextRoomId = 1000;
    private static final Map<String, String> sessions = new HashMap<>();
    private static final Set<String> refused = new HashSet<>();
    private static final Map<String, JSONObject> users = new HashMap<>();
    private static final List<JSONObject> rooms = new ArrayList<>();
    private static final Set<String> seeded = new HashSet<>();
    private static final Map<String, JSONArray> ads = new HashMap<>();
    private static final List<JSONObject> reports = new ArrayList<>();

    private GameApiServer() {
    }

    public static synchronized void start() {
        if (started) {
            return;
        }
        try {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/gameapi.p12")) {
                keys.load(in, PASSWORD);
            }
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("gameapi", keys.getCertificate("gameapi"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            SSLContext client = SSLContext.getInstance("TLS");
            client.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            SSLContext server = SSLContext.getInstance("TLS");
            server.init(kmf.getKeyManagers(), null, null);
            HttpsServer https;
            try {
                https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), PORT), 0);
            } catch (BindException e) {
                started = true; // another class loader in this JVM serves the port
                return;
            }
            https.setHttpsConfigurator(new HttpsConfigurator(server));
            https.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "game-api");
                t.setDaemon(true);
                return t;
            }));
            https.createContext("/gameApi/client/", GameApiServer::serve);
            https.start();
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("game API stub did not start", e);
        }
    }

    /** Makes Login refuse this access token until accept is called. */
    public static synchronized void refuse(String token) {
        refused.add(token);
    }

    public static synchronized void accept(String token) {
        refused.remove(token);
    }

    /** Adds an ad that GetAd answers for the app key; scope is AdScope's value (0 game, 1 public). */
    public static synchronized void putAd(String appkey, String name, int scope) throws JSONException {
        ads.computeIfAbsent(appkey, k -> new JSONArray()).put(new JSONObject().put("adName", name).put("scope", scope)
                .put("url", "https://ads.example/" + name));
    }

    /** The reports received so far, oldest first. */
    public static synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    private static void serve(HttpExchange exchange) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            JSONObject answer = answer(name, exchange.getRequestHeaders().getFirst("TOKEN"),
                    new JSONObject(body.toString(StandardCharsets.UTF_8)));
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            try {
                exchange.sendResponseHeaders(400, -1);
            } catch (Exception ignored) {
                // the client has gone
            }
        } finally {
            exchange.close();
        }
    }

    private static synchronized JSONObject answer(String name, String token, JSONObject req) throws JSONException {
        if (name.equals("Login")) {
            String accessToken = req.getString("access_token");
            if (refused.contains(accessToken)) {
                return status(401);
            }
            String uid = accessToken.trim();
            JSONObject user = users.get(uid);
            if (user == null) {
                user = new JSONObject().put("userId", uid).put("nickname", "player " + uid).put("avatar", "");
                users.put(uid, user);
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, uid);
            return status(200).put("token", session).put("entity", user);
        }
        String uid = token == null ? null : sessions.get(token);
        if (uid == null) {
            return status(401);
        }
        String appkey = req.optString("appkey");
        switch (name) {
        case "GetUser": {
            JSONObject user = users.get(req.getString("qid"));
            return user == null ? status(404) : status(200).put("entity", user);
        }
        case "GetAd":
            return status(200).put("entities", ads.getOrDefault(appkey, new JSONArray()));
        case "GetRooms": {
            seed(appkey);
            JSONArray found = new JSONArray();
            int index = req.optInt("index", 0);
            int count = req.optInt("count", Integer.MAX_VALUE);
            int seen = 0;
            for (JSONObject room : rooms) {
                if (room.getString("appkey").equals(appkey) && room.getInt("type") == req.getInt("type")
                        && seen++ >= index && found.length() < count) {
                    found.put(room);
                }
            }
            return status(200).put("entities", found);
        }
        case "GetUserRoom": {
            JSONObject room = roomOf(appkey, req.getString("qid"));
            return room == null ? status(200) : status(200).put("entity", room);
        }
        case "CreateRoom": {
            JSONObject wanted = req.getJSONObject("room");
            JSONObject room = roomOf(appkey, wanted.getString("qid"));
            if (room != null) {
                return status(2003).put("entity", room);
            }
            return status(200).put("entity", addRoom(appkey, wanted.getInt("type"), wanted.getString("roomName"),
                    wanted.getString("qid")));
        }
        case "DelRoom": {
            for (Iterator<JSONObject> it = rooms.iterator(); it.hasNext();) {
                JSONObject room = it.next();
                if (room.getLong("roomId") == req.getLong("roomId")) {
                    if (!room.getString("qid").equals(req.getString("qid"))) {
                        return status(403);
                    }
                    it.remove();
                    return status(200);
                }
            }
            return status(2002);
        }
        case "GetRoomInfo":
            for (JSONObject room : rooms) {
                if (String.valueOf(room.getLong("roomId")).equals(req.getString("roomId"))) {
                    return status(200).put("entity", room);
                }
            }
            return status(404);
        case "CreateReport": {
            JSONObject report = new JSONObject(req.toString()).put("id", reports.size() + 1);
            reports.add(report);
            return status(200).put("entity", report);
        }
        default:
            return status(404);
        }
    }

    /** Every app gets its world room (type 0) and two office rooms (type 2) on first use. */
    private static void seed(String appkey) throws JSONException {
        if (seeded.add(appkey)) {
            addRoom(appkey, 0, "World", "");
            addRoom(appkey, 2, "Office 1", "");
            addRoom(appkey, 2, "Office 2", "");
        }
    }

    private static JSONObject addRoom(String appkey, int type, String roomName, String qid) throws JSONException {
        JSONObject room = new JSONObject().put("appkey", appkey).put("roomId", nextRoomId++).put("type", type)
                .put("roomName", roomName).put("qid", qid);
        rooms.add(room);
        return room;
    }

    /** The common room (type 1) that qid owns in the app, or null. */
    private static JSONObject roomOf(String appkey, String qid) throws JSONException {
        for (JSONObject room : rooms) {
            if (room.getString("appkey").equals(appkey) && room.getInt("type") == 1 && room.getString("qid").equals(qid)) {
                return room;
            }
        }
        return null;
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }
}
