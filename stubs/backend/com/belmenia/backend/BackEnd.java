/*
 * Stand-in for the push back end that the library talks to (the real server can't be had here).
 * A small working replacement: the JDK's HTTP server and org.json, state in memory, serving
 * 127.0.0.1 only. It serves the requests that the library makes and prints each one.
 *
 * Start: BackEnd PORT MESSAGES_FILE (see the README), or new BackEnd(messages).start(port) in a
 * test.
 */
package com.belmenia.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackEnd {
    private static final Pattern DEVICE_PATH = Pattern.compile("^/v6/devices/([^/]+?)(\\.json|/.*)$");

    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /** One registered device: its JSON as the library sees it, and what it has sent or read. */
    private static class Device {
        final String appKey;
        final JSONObject json = new JSONObject();
        final Set<String> read = new HashSet<>();
        final Set<String> deleted = new HashSet<>();
        final Set<String> givenInApp = new HashSet<>();
        final List<JSONObject> sessions = new ArrayList<>();
        final List<JSONObject> locations = new ArrayList<>();

        Device(String appKey) {
            this.appKey = appKey;
        }
    }

    public BackEnd(JSONArray messages) throws JSONException {
        for (int i = 0; i < messages.length(); i++) {
            this.messages.add(messages.getJSONObject(i));
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: BackEnd PORT MESSAGES_FILE");
            System.exit(2);
        }
        String file = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        int port = new BackEnd(new JSONArray(file)).start(Integer.parseInt(args[0]));
        System.out.println("Back end stand-in on http://127.0.0.1:" + port);
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized JSONObject device(String id) throws JSONException {
        Device device = devices.get(id);
        return device == null ? null : new JSONObject(device.json.toString());
    }

    public synchronized List<JSONObject> sessions(String id) {
        return new ArrayList<>(devices.get(id).sessions);
    }

    public synchronized List<JSONObject> locations(String id) {
        return new ArrayList<>(devices.get(id).locations);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status;
        String answer;
        String type = "application/json";
        synchronized (this) {
            requests.add(method + " " + path);
            try {
                String appKey = appKey(exchange);
                if (appKey == null) {
                    status = 401;
                    answer = "{\"error\": \"unauthorized\"}";
                } else {
                    Object result = route(exchange, appKey, method, path, body);
                    if (result instanceof Integer) {
                        status = (Integer) result;
                        answer = "{\"error\": \"" + (status == 404 ? "not found" : "bad request") + "\"}";
                    } else {
                        status = 200;
                        answer = result.toString();
                        if (path.endsWith(".html") || !path.contains(".")) {
                            type = "text/html; charset=utf-8";
                        }
                    }
                }
            } catch (JSONException e) {
                status = 400;
                answer = JSONObject.quote(e.getMessage());
            }
        }
        System.out.println(method + " " + path + " -> " + status);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The user name of HTTP Basic auth, or null where there is none. */
    private static String appKey(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = colon < 0 ? pair : pair.substring(0, colon);
        return user.isEmpty() ? null : user;
    }

    /** The answer's body, or an Integer status for a failure. */
    private Object route(HttpExchange exchange, String appKey, String method, String path, String body)
            throws JSONException {
        if (path.equals("/v6/devices.json") && method.equals("POST")) {
            return register(appKey, new JSONObject(body).getJSONObject("device"));
        }
        Matcher matcher = DEVICE_PATH.matcher(path);
        if (!matcher.matches()) {
            return 404;
        }
        Device device = devices.get(matcher.group(1));
        if (device == null || !device.appKey.equals(appKey)) {
            return 404;
        }
        String rest = matcher.group(2);
        String[] parts = rest.split("/");
        switch (method + " " + rest) {
            case "GET .json":
                return wrap("device", device.json);
            case "PUT .json":
                update(device, new JSONObject(body).getJSONObject("device"));
                return wrap("device", device.json);
            case "GET /messages.json":
                JSONArray list = new JSONArray();
                for (JSONObject message : visible(device)) {
                    list.put(forDevice(device, message));
                }
                return new JSONObject().put("messages", list).put("unread_count", unread(device));
            case "GET /messages.html":
                exchange.getResponseHeaders().set("X-CARNIVAL-UNREAD-COUNT", String.valueOf(unread(device)));
                return streamPage(exchange, matcher.group(1), device);
            case "POST /messages/mark_as_read.json":
                JSONArray ids = new JSONObject(body).optJSONArray("message_ids");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    device.read.add(ids.optString(i));
                }
                return new JSONObject().put("unread_count", unread(device));
            case "GET /messages/unread_count.json":
                return new JSONObject().put("unread_count", unread(device));
            case "GET /messages/in_app_message.json":
                JSONObject next = null;
                for (JSONObject message : visible(device)) {
                    String id = message.getString("id");
                    if (message.optBoolean("in_app") && !isRead(device, message) && !device.givenInApp.contains(id)) {
                        device.givenInApp.add(id);
                        next = forDevice(device, message);
                        break;
                    }
                }
                return new JSONObject().put("unread_count", unread(device)).put("message", next == null ? JSONObject.NULL : next);
            case "POST /sessions.json":
                device.sessions.add(new JSONObject(body).getJSONObject("session"));
                return new JSONObject();
            case "POST /locations.json":
                device.locations.add(new JSONObject(body).getJSONObject("location"));
                return new JSONObject();
        }
        if (parts.length == 4 && parts[1].equals("notifications") && parts[3].equals("message.json") && method.equals("GET")) {
            JSONObject found = null;
            for (JSONObject message : visible(device)) {
                JSONArray notifications = message.optJSONArray("notifications");
                for (int i = 0; notifications != null && i < notifications.length(); i++) {
                    if (parts[2].equals(notifications.getJSONObject(i).optString("id"))) {
                        found = forDevice(device, message);
                    }
                }
            }
            return new JSONObject().put("message", found == null ? JSONObject.NULL : found);
        }
        if (parts.length < 3 || !parts[1].equals("messages")) {
            return 404;
        }
        String name = parts[2];
        String id = name.replaceFirst("\\.(json|html)$", "");
        JSONObject message = null;
        for (JSONObject candidate : visible(device)) {
            if (candidate.getString("id").equals(id)) {
                message = candidate;
            }
        }
        if (message == null) {
            return 404;
        }
        if (parts.length == 4 && parts[3].equals("mark_as_read.json") && method.equals("POST")) {
            device.read.add(id);
            return new JSONObject().put("unread_count", unread(device));
        }
        if (parts.length != 3) {
            return 404;
        }
        if (name.endsWith(".json") && method.equals("GET")) {
            return wrap("message", forDevice(device, message));
        }
        if (name.endsWith(".json") && method.equals("DELETE")) {
            device.deleted.add(id);
            return new JSONObject();
        }
        if (method.equals("GET")) {
            exchange.getResponseHeaders().set("X-CARNIVAL-UNREAD-COUNT", String.valueOf(unread(device)));
            String url = message.optString("url");
            String head = message.optString("type").equals("link_message") && !url.isEmpty()
                    ? "<head><meta http-equiv=\"refresh\" content=\"0; url=" + html(url) + "\"></head>" : "";
            return "<html>" + head + "<body><h1>" + html(message.optString("title")) + "</h1><p>"
                    + html(message.optString("text")) + "</p></body></html>";
        }
        return 404;
    }

    /** A device of this app key with the same token is updated, else a new one is made. */
    private JSONObject register(String appKey, JSONObject sent) throws JSONException {
        String token = sent.optString("token", null);
        Device device = null;
        for (Device candidate : devices.values()) {
            if (token != null && candidate.appKey.equals(appKey) && token.equals(candidate.json.optString("token", null))) {
                device = candidate;
            }
        }
        if (device == null) {
            device = new Device(appKey);
            String id = UUID.randomUUID().toString();
            device.json.put("id", id).put("tags", new JSONArray()).put("custom", new JSONObject());
            devices.put(id, device);
        }
        update(device, sent);
        return wrap("device", device.json);
    }

    /** Token when sent, user and advertiser ids, tags replaced, custom merged by name (null removes). */
    private static void update(Device device, JSONObject sent) throws JSONException {
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = sent.get(key);
            if (key.equals("id") || key.equals("custom") || (key.equals("token") && value == JSONObject.NULL)) {
                continue;
            }
            device.json.put(key, value);
        }
        JSONObject custom = sent.optJSONObject("custom");
        JSONObject held = device.json.getJSONObject("custom");
        for (Iterator<String> keys = custom == null ? new ArrayList<String>().iterator() : custom.keys(); keys.hasNext(); ) {
            String name = keys.next();
            JSONObject attribute = custom.getJSONObject(name);
            if (attribute.isNull("value")) {
                held.remove(name);
            } else {
                held.put(name, attribute);
            }
        }
    }

    private List<JSONObject> visible(Device device) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject message : messages) {
            if (!device.deleted.contains(message.getString("id"))) {
                list.add(message);
            }
        }
        return list;
    }

    private static boolean isRead(Device device, JSONObject message) throws JSONException {
        return message.optBoolean("is_read") || device.read.contains(message.getString("id"));
    }

    private int unread(Device device) throws JSONException {
        int count = 0;
        for (JSONObject message : visible(device)) {
            if (!isRead(device, message)) {
                count++;
            }
        }
        return count;
    }

    private static JSONObject forDevice(Device device, JSONObject message) throws JSONException {
        return new JSONObject(message.toString()).put("is_read", isRead(device, message));
    }

    private static JSONObject wrap(String name, JSONObject value) throws JSONException {
        return new JSONObject().put(name, new JSONObject(value.toString()));
    }

    private String streamPage(HttpExchange exchange, String deviceId, Device device) throws JSONException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        StringBuilder page = new StringBuilder("<html><body><ul>");
        for (JSONObject message : visible(device)) {
            String id = message.getString("id");
            page.append("<li id=\"m-").append(html(id)).append("\"><a href=\"").append(base).append("/v6/devices/")
                    .append(deviceId).append("/messages/").append(html(id)).append("?type=")
                    .append(html(message.optString("type"))).append("\">").append(html(message.optString("title")))
                    .append("</a> <button onclick='CarnivalSdk.deleteMessage(").append(html(JSONObject.quote(id)))
                    .append(")'>Delete</button></li>");
        }
        return page.append("</ul><script>var Carnival = {removeMessageFromStream: function (id) {")
                .append(" var item = document.getElementById('m-' + id); if (item) item.parentNode.removeChild(item); }};")
                .append("</script></body></html>").toString();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
