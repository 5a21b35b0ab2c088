/*
 * Stand-in for the SDK's HTTP endpoints at http://portal.example:8080/AppPortlet_V2/ (the real
 * portal cannot be had): UploadFile keeps an uploaded file and answers the URL it is served back
 * at (File/<id>), GetOfflineMsgList lists the messages the chat server stand-in (stubs.ChatServer)
 * relayed, and RegMachine records device registrations. Everything is kept in memory.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * start binds a server on the loopback address at PORT once; if the port is already taken it
 * returns without a server or an error. Requests under BASE go to handle, which picks a reply by
 * the rest of the path and answers 404 for any other name. An uploaded file's id is its position
 * in files, so File/<id> serves it back. GetOfflineMsgList reads ChatServer.stored() and
 * ChatServer.receipts() and records in fetched what each UID has been given, so asking again
 * returns only newer messages. Only RegMachine calls that carry AppKey and IMEI are stored, and
 * registrations counts them by AppKey and UID.
 */
public final class SdkHttpServer {
    public static final int PORT = 8080;
    private static final String BASE = "/AppPortlet_V2/";

    private static HttpServer server;
    private static final List<byte[]> files = new ArrayList<byte[]>();
    private static final List<Map<String, String>> registrations = new ArrayList<Map<String, String>>();
    /** Message ids each user has already been given, so the offline list holds each message once. */
    private static final Map<String, Set<Long>> fetched = new HashMap<String, Set<Long>>();

    private SdkHttpServer() {
    }

    public static synchronized void start() {
        if (server != null)
            return;
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "sdk-http");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(BASE, SdkHttpServer::handle);
        server.start();
    }

    /** How many times the user registered with this app key (RegMachine with a UID). */
    public static synchronized int registrations(String appKey, String uid) {
        int count = 0;
        for (Map<String, String> registration : registrations)
            if (appKey.equals(registration.get("AppKey")) && uid.equals(registration.get("UID")))
                count++;
        return count;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(BASE.length());
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (name.equals("UploadFile")) {
                byte[] file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (file == null) {
                    answer(exchange, 200, new JSONObject().put("status", 300));
                } else {
                    int id;
                    synchronized (SdkHttpServer.class) {
                        files.add(file);
                        id = files.size() - 1;
                    }
                    String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + BASE + "File/" + id;
                    answer(exchange, 200, new JSONObject().put("status", 200).put("url", url));
                }
            } else if (name.startsWith("File/")) {
                byte[] file = null;
                synchronized (SdkHttpServer.class) {
                    int id = parseInt(name.substring(5), -1);
                    if (id >= 0 && id < files.size())
                        file = files.get(id);
                }
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            } else if (name.equals("RegMachine")) {
                boolean complete = query.get("AppKey") != null && query.get("IMEI") != null;
                if (complete) {
                    synchronized (SdkHttpServer.class) {
                        registrations.add(query);
                    }
                }
                answer(exchange, 200, new JSONObject().put("status", complete ? 200 : 300));
            } else if (name.equals("GetOfflineMsgList")) {
                answer(exchange, 200, offlineList(exchange.getRequestHeaders().getFirst("UID"), query));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * The user's messages of the asked type (0 private, 1 room), optionally of one session, the
     * latest LimitCount of them, that this user has not been given before, and private ones only
     * while the recipient has sent no receipt for them. 401 without a user,
     * 404 for a type the chat server does not keep (groups).
     */
    private static JSONObject offlineList(String uid, Map<String, String> query) throws JSONException {
        if (uid == null)
            return new JSONObject().put("status", 401);
        int type = parseInt(query.get("Type"), -1);
        if (type != -1 && type != 0 && type != 1)
            return new JSONObject().put("status", 404);
        String session = query.get("SessionID");
        int limit = parseInt(query.get("LimitCount"), Integer.MAX_VALUE);
        List<ChatServer.Stored> matching = new ArrayList<ChatServer.Stored>();
        Set<Long> acknowledged = ChatServer.receipts();
        synchronized (SdkHttpServer.class) {
            Set<Long> given = fetched.computeIfAbsent(uid, k -> new HashSet<Long>());
            for (ChatServer.Stored stored : ChatServer.stored()) {
                if (type != -1 && stored.chatType != type)
                    continue;
                if (stored.chatType == 0 && (!uid.equals(stored.recipient) || acknowledged.contains(stored.msgID)))
                    continue;
                if (session != null && !session.equals(stored.sessionID))
                    continue;
                if (!given.contains(stored.msgID))
                    matching.add(stored);
            }
            matching = matching.subList(Math.max(0, matching.size() - limit), matching.size());
            for (ChatServer.Stored stored : matching)
                given.add(stored.msgID);
        }
        JSONArray list = new JSONArray();
        for (ChatServer.Stored stored : matching) {
            list.put(new JSONObject().put("msgID", stored.msgID).put("sessionID", stored.sessionID)
                    .put("sendAccount", stored.sendAccount).put("msgType", stored.msgType)
                    .put("msgContent", Base64.getEncoder().encodeToString(stored.content))
                    .put("sendDate", stored.sendDate * 1000000L)); // microseconds, as the list gives them
        }
        return new JSONObject().put("status", 200).put("msgList", list);
    }

    /** The first part's bytes of a multipart/form-data body, or null. */
    private static byte[] filePart(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0)
            return null;
        byte[] delimiter = ("\r\n--" + contentType.substring(at + 9)).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (start < 0)
            return null;
        start += 4;
        int end = indexOf(body, delimiter, start);
        if (end < 0)
            return null;
        byte[] part = new byte[end - start];
        System.arraycopy(body, start, part, 0, part.length);
        return part;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<String, String>();
        if (raw == null)
            return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static int parseInt(String text, int otherwise) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1)
            out.write(buf, 0, len);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, int code, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
