/*
 * Stand-in for the Slack, Notion and Airtable web APIs, which cannot be reached from this machine.
 * It keeps messages, pages and records in memory and serves, on the loopback address, only the
 * calls that the connector catalog's actions make. Requests need "Authorization: Bearer <token>"
 * with one of the tokens it was started with. From the shell:
 * java -cp "target/lib/*" stubs/ProviderStub.java PORT TOKEN... prints the settings that point
 * each connector at it.
 */
package soltenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** In-memory stand-in for the three providers. */
public final class ProviderStub {

    private final HttpServer server;
    private final Set<String> tokens;
    /** Channel name to its messages, oldest first. */
    private final Map<String, List<JSONObject>> channels = new HashMap<>();
    private final List<JSONObject> pages = new ArrayList<>();
    /** "base/table" to its records, oldest first. */
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private long sequence;

    private record Reply(int status, JSONObject body) {
    }

    private ProviderStub(int port, String... tokens) throws IOException {
        this.tokens = Set.of(tokens);
        channels.put("general", new ArrayList<>());
        channels.put("random", new ArrayList<>());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts serving on the port (0 picks a free one) for requests bearing one of the tokens. */
    public static ProviderStub start(int port, String... tokens) throws IOException {
        return new ProviderStub(port, tokens);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL that points the connector at this stand-in. */
    public String baseUrl(String connectorId) {
        return "http://localhost:" + port() + ("slack".equals(connectorId) ? "/slack/api" : "/" + connectorId);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ProviderStub stub = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        for (String id : List.of("slack", "notion", "airtable")) {
            System.out.println("-Dsoltenix.connector." + id + ".baseUrl=" + stub.baseUrl(id));
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Reply reply;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = post ? new JSONObject(text) : new JSONObject();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] parts = path.split("/");
            // Every provider here answers a missing or unknown token with HTTP 401 and
            // "unauthorized"; the Slack Web API answers a bad token with HTTP 200, "ok": false and
            // an error such as "invalid_auth".
            if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
                reply = new Reply(401, new JSONObject().put("error", "unauthorized"));
            } else if (post && path.equals("/slack/api/chat.postMessage")) {
                reply = postMessage(body);
            } else if (!post && path.equals("/slack/api/conversations.history")) {
                reply = history(query);
            } else if (post && path.equals("/notion/v1/pages")) {
                reply = createPage(body);
            } else if (post && path.matches("/notion/v1/databases/[^/]+/query")) {
                reply = queryDatabase(parts[4], body);
            } else if (path.matches("/airtable/v0/[^/]+/[^/]+")) {
                List<JSONObject> records = tables.computeIfAbsent(parts[3] + "/" + parts[4], key -> new ArrayList<>());
                reply = post ? createRecord(records, body) : listRecords(records, query);
            } else {
                reply = new Reply(404, new JSONObject().put("error", "not_found"));
            }
        } catch (RuntimeException e) {
            reply = new Reply(400, new JSONObject().put("error", "invalid_request").put("message", e.getMessage()));
        }
        byte[] bytes = reply.body().toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply postMessage(JSONObject body) {
        List<JSONObject> messages = channels.get(body.optString("channel"));
        if (messages == null) {
            return new Reply(200, new JSONObject().put("ok", false).put("error", "channel_not_found"));
        }
        // The fraction is a running counter here, where Slack's ts fraction is the sub-second part
        // of the message time.
        String ts = String.format("%d.%06d", Instant.now().getEpochSecond(), ++sequence);
        JSONObject message = new JSONObject().put("type", "message").put("text", body.optString("text")).put("ts", ts);
        messages.add(message);
        return new Reply(200, new JSONObject().put("ok", true).put("channel", body.getString("channel"))
                .put("ts", ts).put("message", message));
    }

    private Reply history(Map<String, String> query) {
        List<JSONObject> messages = channels.get(query.getOrDefault("channel", ""));
        if (messages == null) {
            return new Reply(200, new JSONObject().put("ok", false).put("error", "channel_not_found"));
        }
        List<JSONObject> newestFirst = new ArrayList<>(messages);
        Collections.reverse(newestFirst);
        int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
        String next = next(newestFirst, query.get("cursor"), limit);
        JSONObject answer = new JSONObject().put("ok", true).put("messages", page(newestFirst, query.get("cursor"), limit))
                .put("has_more", next != null);
        return new Reply(200, next == null ? answer
                : answer.put("response_metadata", new JSONObject().put("next_cursor", next)));
    }

    private Reply createPage(JSONObject body) {
        JSONObject parent = body.optJSONObject("parent", new JSONObject());
        if (!parent.has("database_id") && !parent.has("page_id")) {
            return new Reply(400, new JSONObject().put("object", "error").put("status", 400)
                    .put("code", "validation_error").put("message", "body.parent needs a database_id or page_id"));
        }
        String id = UUID.randomUUID().toString();
        JSONObject page = new JSONObject().put("object", "page").put("id", id)
                .put("created_time", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
                .put("parent", parent)
                .put("properties", body.optJSONObject("properties", new JSONObject()))
                .put("url", "https://www.notion.so/" + id.replace("-", ""));
        pages.add(page);
        return new Reply(200, page);
    }

    private Reply queryDatabase(String databaseId, JSONObject body) {
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject page : pages) {
            if (databaseId.equals(page.getJSONObject("parent").optString("database_id"))) {
                results.add(0, page);
            }
        }
        String start = body.optString("start_cursor", null);
        int size = body.optInt("page_size", 100);
        String next = next(results, start, size);
        return new Reply(200, new JSONObject().put("object", "list").put("results", page(results, start, size))
                .put("next_cursor", next == null ? JSONObject.NULL : next).put("has_more", next != null));
    }

    private Reply createRecord(List<JSONObject> records, JSONObject body) {
        if (body.optJSONObject("fields") == null) {
            return new Reply(422, new JSONObject().put("error", new JSONObject()
                    .put("type", "INVALID_REQUEST_MISSING_FIELDS").put("message", "fields are missing")));
        }
        JSONObject record = new JSONObject().put("id", String.format("rec%014d", ++sequence))
                .put("createdTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString())
                .put("fields", body.getJSONObject("fields"));
        records.add(record);
        return new Reply(200, record);
    }

    private static Reply listRecords(List<JSONObject> records, Map<String, String> query) {
        int size = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        String next = next(records, query.get("offset"), size);
        JSONObject answer = new JSONObject().put("records", page(records, query.get("offset"), size));
        return new Reply(200, next == null ? answer : answer.put("offset", next));
    }

    /** The items from the start index (given as text; null is 0), at most size of them. */
    private static List<JSONObject> page(List<JSONObject> items, String start, int size) {
        int from = Math.min(start == null ? 0 : Integer.parseInt(start), items.size());
        return items.subList(from, Math.min(from + size, items.size()));
    }

    /** The start index of the following page as text, or null when none is left. */
    private static String next(List<JSONObject> items, String start, int size) {
        int to = (start == null ? 0 : Integer.parseInt(start)) + size;
        return to < items.size() ? String.valueOf(to) : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }
}
