// Stand-in for the cloud, push-registration, log-upload, version and UID-check servers that the app calls; it keeps state in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One JDK HTTP server on 127.0.0.1 serving, under its own root:
 * <ul>
 * <li>/v1/... the cloud (accounts, devices bound to an account, events with an image and a video);
 * bearer tokens, and body code 401002 for a token that is unknown or expired; /cn/v1/... is the same cloud as
 * the China host, its requests counted;</li>
 * <li>/tpns?cmd=client|mapping|rm_mapping the push registration ("200 Success");</li>
 * <li>/logupload the log upload (multipart POST, files kept by name);</li>
 * <li>/version the release notes ({"Data":"&lt;h3&gt;v2.2.0&lt;/h3&gt;..."});</li>
 * <li>/uidauth the UID check (always {"result":"401"}).</li>
 * </ul>
 */
public final class StandInServer {

    private static final class Account {
        String id;
        String email;
        String password;
    }

    private static final class Device {
        String accountId = "";
        JsonObject info;
        boolean service;
        boolean motionEvent;
    }

    private static final class Event {
        String id;
        long timestamp;
        int level;
        String title;
        byte[] image;
        byte[] video;
    }

    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern FIELD_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");

    private static HttpServer server;
    private static String root;
    private static int nextId;
    private static String releaseVersion = "2.2.0";
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, String> codes = new HashMap<>();
    private static final Map<String, Device> devices = new HashMap<>();
    private static final Map<String, List<Event>> events = new HashMap<>();
    private static final Map<String, String> macs = new HashMap<>();
    private static final Map<String, String> pushClients = new HashMap<>();
    private static final Map<String, String> pushMappings = new LinkedHashMap<>();
    private static final List<String> pushRequests = new ArrayList<>();
    private static int logUploadStatus = 200;
    private static int logUploads;
    private static int chinaCloudRequests;
    private static final Map<String, byte[]> uploadedFiles = new LinkedHashMap<>();
    private static final List<Map<String, byte[]>> feedbacks = new ArrayList<>();

    private StandInServer() {
    }

    /** Starts the server once per process, points the app's server settings at it and returns its root URL. */
    public static synchronized String start() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
            root = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        System.setProperty("joylite.cloud.url", root + "/v1");
        System.setProperty("joylite.cloud.cn.url", root + "/cn/v1");
        System.setProperty("joylite.uidauth.url", root + "/uidauth");
        System.setProperty("joylite.version.url", root + "/version");
        System.setProperty("joylite.tpns.url", root);
        System.setProperty("joylite.tpns.cn.url", root);
        System.setProperty("joylite.logupload.url", root + "/logupload");
        System.setProperty("joylite.logupload.cn.url", root + "/logupload");
        return root;
    }

    /** As a camera uploads it: an event of uid with one image and one video; returns the event id. */
    public static synchronized String addEvent(String uid, long timestampSec, int level, String title, byte[] jpeg, byte[] mp4) {
        Event event = new Event();
        event.id = "E" + (++nextId);
        event.timestamp = timestampSec;
        event.level = level;
        event.title = title;
        event.image = jpeg;
        event.video = mp4;
        List<Event> list = events.get(uid);
        if (list == null) {
            list = new ArrayList<>();
            events.put(uid, list);
        }
        list.add(event);
        return event.id;
    }

    /** Every token issued so far stops working (body code 401002). */
    public static synchronized void expireTokens() {
        tokens.clear();
    }

    /** The MAC that /v1/uid/{uid} reports for uid. */
    public static synchronized void setMac(String uid, String mac) {
        macs.put(uid, mac);
    }

    /** The last verification code sent to email, or null. */
    public static synchronized String verificationCode(String email) {
        return codes.get(email);
    }

    /** The version the release notes announce. */
    public static synchronized void setReleaseVersion(String version) {
        releaseVersion = version;
    }

    /** The push mappings, "udid/uid" to alias. */
    public static synchronized Map<String, String> pushMappings() {
        return new LinkedHashMap<>(pushMappings);
    }

    /** Every push-registration query received so far, raw, in order (e.g. "cmd=client&os=jiguang&..."). */
    public static synchronized List<String> pushRequests() {
        return new ArrayList<>(pushRequests);
    }

    /** The status the log upload answers (200, the default, keeps the files). */
    public static synchronized void setLogUploadStatus(int status) {
        logUploadStatus = status;
    }

    /** How many cloud requests arrived on the China host (/cn/v1). */
    public static synchronized int chinaCloudRequestCount() {
        return chinaCloudRequests;
    }

    /** How many log uploads arrived, answered or refused. */
    public static synchronized int logUploadCount() {
        return logUploads;
    }

    /** The uploaded log files by name. */
    public static synchronized Map<String, byte[]> uploadedLogs() {
        return new LinkedHashMap<>(uploadedFiles);
    }

    /** The feedbacks received, each its form parts by name (files under their file names). */
    public static synchronized List<Map<String, byte[]>> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Reply reply;
        synchronized (StandInServer.class) {
            try {
                reply = route(exchange, path, query, body);
            } catch (RuntimeException e) {
                reply = Reply.json(500, "{\"code\":500}");
            }
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private static Reply route(HttpExchange exchange, String path, Map<String, String> query, byte[] body) {
        if (path.startsWith("/v1/")) {
            return cloud(exchange, path.substring(3), query, body);
        } else if (path.startsWith("/cn/v1/")) {
            chinaCloudRequests++;
            return cloud(exchange, path.substring(6), query, body);
        } else if (path.equals("/tpns")) {
            pushRequests.add(exchange.getRequestURI().getRawQuery());
            return tpns(query);
        } else if (path.startsWith("/logupload")) {
            logUploads++;
            if (logUploadStatus != 200) {
                return Reply.json(logUploadStatus, "{\"code\":" + logUploadStatus + "}");
            }
            uploadedFiles.putAll(multipart(exchange, body));
            return Reply.json(200, "{\"code\":200}");
        } else if (path.equals("/version")) {
            JsonObject notes = new JsonObject();
            notes.addProperty("Data", "<h3>v" + releaseVersion + "</h3><p>Faster live view and fewer dropped connections.</p>");
            return Reply.json(200, notes.toString());
        } else if (path.equals("/uidauth")) {
            return Reply.json(200, "{\"result\":\"401\"}");
        }
        return Reply.json(404, "{\"code\":404}");
    }

    private static Reply tpns(Map<String, String> query) {
        String cmd = query.get("cmd");
        String udid = query.get("udid");
        if ("client".equals(cmd)) {
            pushClients.put(udid, query.get("token"));
        } else if ("mapping".equals(cmd)) {
            pushMappings.put(udid + "/" + query.get("uid"), query.get("alias"));
        } else if ("rm_mapping".equals(cmd)) {
            pushMappings.remove(udid + "/" + query.get("uid"));
        } else {
            return Reply.text(400, "400 Bad Request");
        }
        return Reply.text(200, "200 Success");
    }

    private static Reply cloud(HttpExchange exchange, String path, Map<String, String> query, byte[] body) {
        String method = exchange.getRequestMethod();
        String[] seg = path.substring(1).split("/");
        if (seg[0].equals("account")) {
            return account(seg.length > 1 ? seg[1] : "", json(body));
        }
        if (seg[0].equals("uid") && seg.length == 2) {
            String mac = macs.get(seg[1]);
            return mac == null ? Reply.json(404, "{\"code\":404004}") : Reply.json(200, object("mac", mac).toString());
        }
        if (seg[0].equals("feedback") && method.equals("POST")) {
            feedbacks.add(multipart(exchange, body));
            return Reply.json(200, "{\"code\":200}");
        }
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String accountId = header == null ? null : tokens.get(header.replace("Bearer ", ""));
        if (accountId == null) {
            return Reply.json(401, "{\"code\":401002,\"message\":\"login expired\"}");
        }
        if (!seg[0].equals("devices")) {
            return Reply.json(404, "{\"code\":404}");
        }
        if (seg.length == 1) {
            return Reply.json(200, deviceList(accountId).toString());
        }
        String uid = seg[1];
        Device device = devices.get(uid);
        if (seg.length == 2) {
            if (method.equals("PUT")) {
                if (device != null && !device.accountId.isEmpty() && !device.accountId.equals(accountId)) {
                    return Reply.json(403, "{\"code\":403001}");
                }
                device = device(uid);
                device.accountId = accountId;
                device.info = json(body).getAsJsonObject();
                device.info.addProperty("uid", uid);
                return Reply.json(200, deviceList(accountId).toString());
            }
            if (method.equals("DELETE")) {
                if (device == null || !device.accountId.equals(accountId)) {
                    return Reply.json(404, "{\"code\":404001}");
                }
                device.accountId = "";
                device.info = null;
                return Reply.json(200, "{\"code\":200,\"message\":\"device removed\"}");
            }
        }
        String what = seg[2];
        if (what.equals("bind")) {
            JsonObject info = object("uid", uid);
            info.addProperty("code", 200);
            info.addProperty("type", "main");
            String owner = device == null ? "" : device.accountId;
            info.addProperty("account_id", owner);
            for (Account account : accounts.values()) {
                if (account.id.equals(owner)) {
                    info.addProperty("email", account.email);
                    info.addProperty("username", account.email);
                }
            }
            return Reply.json(200, info.toString());
        }
        if (what.equals("service")) {
            device(uid).service = true;
            return Reply.json(200, "{\"code\":200}");
        }
        if (what.equals("access")) {
            device = device(uid);
            if (method.equals("PUT")) {
                device.motionEvent = json(body).getAsJsonObject().get("motion_event").getAsBoolean();
            }
            JsonObject action = new JsonObject();
            action.addProperty("allowed", device.service);
            JsonObject attribute = object("name", "motion_event");
            attribute.addProperty("value", String.valueOf(device.motionEvent));
            JsonArray attributes = new JsonArray();
            attributes.add(attribute);
            action.add("attributes", attributes);
            return Reply.json(200, action.toString());
        }
        if (!what.equals("events")) {
            return Reply.json(404, "{\"code\":404}");
        }
        if (device == null || !device.accountId.equals(accountId)) {
            return Reply.json(404, "{\"code\":404001}");
        }
        List<Event> list = events.containsKey(uid) ? events.get(uid) : new ArrayList<Event>();
        if (seg.length == 3) {
            return eventList(list, query);
        }
        if (seg[3].equals("groups")) {
            return groups(uid, list, query);
        }
        if (seg[3].equals("delete") && method.equals("POST")) {
            for (JsonElement id : json(body).getAsJsonArray()) {
                remove(list, id.getAsString());
            }
            return Reply.json(202, "{\"code\":202}");
        }
        Event event = find(list, seg[3]);
        if (event == null) {
            return Reply.json(404, "{\"code\":404}");
        }
        if (seg.length == 4 && method.equals("DELETE")) {
            remove(list, event.id);
            return Reply.json(202, "{\"code\":202}");
        }
        if (seg.length == 5) {
            JsonObject resources = new JsonObject();
            resources.add("resources", resourceList(event));
            return Reply.json(200, resources.toString());
        }
        if (seg.length == 6 && seg[5].equals(event.id + "_image")) {
            return new Reply(200, "image/jpeg", event.image);
        }
        if (seg.length == 6 && seg[5].equals(event.id + "_video")) {
            return new Reply(200, "video/mp4", event.video);
        }
        return Reply.json(404, "{\"code\":404}");
    }

    private static Reply account(String op, JsonElement request) {
        JsonObject body = request.isJsonObject() ? request.getAsJsonObject() : new JsonObject();
        String email = body.has("email") ? body.get("email").getAsString() : "";
        Account account = accounts.get(email);
        if (op.equals("register")) {
            if (account != null || email.isEmpty()) {
                return Reply.json(409, "{\"code\":409}");
            }
            account = new Account();
            account.id = "A" + (++nextId);
            account.email = email;
            account.password = body.get("password").getAsString();
            accounts.put(email, account);
            return Reply.json(201, object("account_id", account.id).toString());
        }
        if (account == null) {
            // 16909065: not registered; 16844033 is what the password reset reports for it.
            return Reply.json(404, op.equals("password") ? "{\"code\":16844033}" : "{\"code\":16909065}");
        }
        if (op.equals("login")) {
            if (!account.password.equals(body.get("password").getAsString())) {
                return Reply.json(401, "{\"code\":401001}");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, account.id);
            JsonObject session = object("token", token);
            session.addProperty("account_id", account.id);
            session.addProperty("username", account.email);
            return Reply.json(200, session.toString());
        }
        if (op.equals("verification")) {
            codes.put(email, String.valueOf(100000 + (++nextId) % 900000));
            return Reply.json(201, "{}");
        }
        if (op.equals("password")) {
            String code = codes.get(email);
            if (code == null || !code.equals(body.get("code").getAsString())) {
                return Reply.json(403, "{}");
            }
            codes.remove(email);
            account.password = body.get("password").getAsString();
            return Reply.json(200, "{}");
        }
        return Reply.json(404, "{\"code\":404}");
    }

    private static Reply eventList(List<Event> list, Map<String, String> query) {
        long begin = Long.parseLong(query.get("begin"));
        long end = Long.parseLong(query.get("end"));
        int limit = Integer.parseInt(query.get("limit"));
        JsonArray array = new JsonArray();
        for (Event event : newestFirst(list)) {
            if (event.timestamp < begin || event.timestamp > end || (limit > 0 && array.size() == limit)) {
                continue;
            }
            JsonObject info = object("event_id", event.id);
            info.addProperty("timestamp", String.valueOf(event.timestamp));
            info.addProperty("event_level", event.level);
            info.addProperty("title", event.title);
            info.add("resource", resourceList(event));
            array.add(info);
        }
        JsonObject reply = new JsonObject();
        reply.add("events", array);
        return Reply.json(200, reply.toString());
    }

    /** Days in the zone tz_h:tz_m (the sign on the hours), newest first, grouped by month; at least one month. */
    private static Reply groups(String uid, List<Event> list, Map<String, String> query) {
        int hours = Integer.parseInt(query.get("tz_h"));
        int minutes = Integer.parseInt(query.get("tz_m"));
        long offset = (hours * 60L + (hours < 0 ? -minutes : minutes)) * 60L;
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, JsonObject> dates = new LinkedHashMap<>();
        for (Event event : newestFirst(list)) {
            String date = day.format(new Date((event.timestamp + offset) * 1000L));
            JsonObject entry = dates.get(date);
            if (entry == null) {
                entry = object("date", date);
                entry.addProperty("total", "0");
                entry.addProperty("href", "/v1/devices/" + uid + "/events/" + event.id + "/resources/" + event.id + "_image");
                dates.put(date, entry);
            }
            entry.addProperty("total", String.valueOf(Integer.parseInt(entry.get("total").getAsString()) + 1));
        }
        Map<String, JsonArray> months = new LinkedHashMap<>();
        for (JsonObject entry : dates.values()) {
            String month = entry.get("date").getAsString().substring(0, 6);
            if (!months.containsKey(month)) {
                months.put(month, new JsonArray());
            }
            months.get(month).add(entry);
        }
        JsonArray monthArray = new JsonArray();
        for (JsonArray monthDates : months.values()) {
            JsonObject month = new JsonObject();
            month.add("dates", monthDates);
            monthArray.add(month);
        }
        if (monthArray.size() == 0) {
            JsonObject month = new JsonObject();
            month.add("dates", new JsonArray());
            monthArray.add(month);
        }
        JsonObject reply = new JsonObject();
        reply.add("months", monthArray);
        return Reply.json(200, reply.toString());
    }

    private static JsonObject deviceList(String accountId) {
        JsonArray array = new JsonArray();
        for (Device device : devices.values()) {
            if (device.accountId.equals(accountId)) {
                array.add(device.info);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("devices", array);
        return reply;
    }

    private static Device device(String uid) {
        Device device = devices.get(uid);
        if (device == null) {
            device = new Device();
            devices.put(uid, device);
        }
        return device;
    }

    private static JsonArray resourceList(Event event) {
        JsonArray array = new JsonArray();
        array.add(object("resource_id", event.id + "_image"));
        array.add(object("resource_id", event.id + "_video"));
        return array;
    }

    private static List<Event> newestFirst(List<Event> list) {
        List<Event> sorted = new ArrayList<>(list);
        Collections.sort(sorted, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(b.timestamp, a.timestamp);
            }
        });
        return sorted;
    }

    private static Event find(List<Event> list, String id) {
        for (Event event : list) {
            if (event.id.equals(id)) {
                return event;
            }
        }
        return null;
    }

    private static void remove(List<Event> list, String id) {
        for (Iterator<Event> it = list.iterator(); it.hasNext(); ) {
            if (it.next().id.equals(id)) {
                it.remove();
            }
        }
    }

    private static JsonObject object(String key, String value) {
        JsonObject object = new JsonObject();
        object.addProperty(key, value);
        return object;
    }

    private static JsonElement json(byte[] body) {
        try {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    /** The parts of a multipart/form-data body: files by their file name, fields by their name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return parts;
        }
        byte[] delimiter = ("--" + type.substring(at + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headerStart);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                break;
            }
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Matcher file = FILE_NAME.matcher(headers);
            Matcher field = FIELD_NAME.matcher(headers);
            String name = file.find() ? file.group(1) : field.find() ? field.group(1) : "";
            int contentEnd = next - 2;
            byte[] content = new byte[Math.max(0, contentEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            parts.put(name, content);
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                map.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                map.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body == null ? new byte[0] : body;
        }

        static Reply json(int status, String json) {
            return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
