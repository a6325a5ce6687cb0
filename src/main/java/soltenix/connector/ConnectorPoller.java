/*
 * Runs one poll cycle for a poll-kind connector trigger and turns the provider's pages into
 * deduplicated items. poll checks that the trigger belongs to the connector, keeps only declared
 * parameters, and adds a cursor derived from the caller's checkpoint. It then loops over pages,
 * sending each through ConnectorRunner.runTriggerRequest and reading items and ids with
 * JsonPointer. Each item's outputs are bounded and summarized before it is stored. A single values
 * map is reused and rewritten across pages for the paging parameter. The Result reports the items,
 * pages used, the provider's next cursor, and whether paging stopped at the ceiling.
 */
package soltenix.connector;

import soltenix.connector.catalog.ConnectorCatalog;
import soltenix.connector.catalog.ConnectorTrigger;
import soltenix.connector.catalog.JsonPointer;
import soltenix.connector.catalog.Templates;
import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.util.FailureDiagnostics;

import java.time.Duration;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Performs one poll cycle over a connector trigger's poll action.
 */
public final class ConnectorPoller {

    /** An item's outputs larger than this are truncated, not rejected. */
    public static final int MAX_OUTPUT_TEXT = 4000;

    /** An item summary larger than this is truncated. */
    public static final int MAX_SUMMARY = 300;

    /**
     * Jira's native item time, e.g. 2026-07-31T03:17:41.561-0500 — zone offset
     * without a colon, which ISO_OFFSET_DATE_TIME does not read.
     */
    private static final DateTimeFormatter JIRA_TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSZ", Locale.ROOT);

    /**
     * Only static members are used; no instance is made.
     */
    private ConnectorPoller() {
    }

    /** One polled item: a firing payload, and the bookkeeping the poller needs. */
    public static final class Item {
        private final String id;
        private final Instant occurredAt;
        private final Map<String, Object> outputs;
        private final String summary;

        /**
         * Outputs are copied into an insertion-ordered unmodifiable map, so later changes to the
         * caller's map do not show, and the trigger's output order is kept.
         */
        Item(String id, Instant occurredAt, Map<String, Object> outputs, String summary) {
            this.id = id;
            this.occurredAt = occurredAt;
            this.outputs = Collections.unmodifiableMap(new LinkedHashMap<>(outputs));
            this.summary = summary;
        }

        public String id() {
            return id;
        }

        public Instant occurredAt() {
            return occurredAt;
        }

        public Map<String, Object> outputs() {
            return outputs;
        }

        public String summary() {
            return summary;
        }

        /** The item as JSON: {id, occurredAt, summary, data}. */
        public JSONObject toJson() {
            // Null values become JSONObject.NULL because org.json drops a key whose value is put
            // as null; this keeps every declared output key present.
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Object> output : outputs.entrySet()) {
                data.put(output.getKey(),
                        output.getValue() == null ? JSONObject.NULL : Templates.toJson(output.getValue()));
            }
            // occurredAt is written as the ISO-8601 text of Instant.toString, or JSON null when
            // the item had no readable time.
            return new JSONObject().put("id", id)
                    .put("occurredAt", occurredAt == null ? JSONObject.NULL : occurredAt.toString())
                    .put("summary", summary).put("data", data);
        }
    }

    /**
     * One poll cycle's items plus its checkpoint. {@code truncated} reports that
     * paging stopped at the page ceiling while more pages may remain.
     * {@code nextCursor} is the provider's cursor value read at the poll's
     * cursor-next path, or null.
     */
    public static final class Result {
        private final List<Item> items;
        private final boolean truncated;
        private final String nextCursor;
        private final int pages;

        /**
         * Items are copied into an unmodifiable list; pages counts requests that returned, which
         * can be fewer than the page ceiling.
         */
        Result(List<Item> items, boolean truncated, String nextCursor, int pages) {
            this.items = Collections.unmodifiableList(new ArrayList<>(items));
            this.truncated = truncated;
            this.nextCursor = nextCursor;
            this.pages = pages;
        }

        public List<Item> items() {
            return items;
        }

        public boolean truncated() {
            return truncated;
        }

        public String nextCursor() {
            return nextCursor;
        }

        public int pages() {
            return pages;
        }

        public JSONObject toJson() {
            JSONArray array = new JSONArray();
            for (Item item : items) {
                array.put(item.toJson());
            }
            // nextCursor is written as JSON null rather than omitted, so the key is always
            // present.
            return new JSONObject().put("items", array).put("truncated", truncated)
                    .put("nextCursor", nextCursor == null ? JSONObject.NULL : nextCursor).put("pages", pages);
        }
    }

    /**
     * Polls once, paging under the declared ceilings, and returns the new items.
     *
     * @param connector the connector whose trigger fired
     * @param trigger the polled trigger
     * @param parameters the trigger parameters; a name the trigger does not
     * declare is rejected
     * @param since the previous checkpoint, or null on the first cycle
     * @param cursor a cursor-type checkpoint, sent as the poll action's cursor
     * parameter, or null when unused
     * @param firstPageOnly poll exactly one page whatever the config declares
     * @param credential the subscription's resolved credential
     * @param timeout the per-request ceiling
     * @throws ConnectorException when the request is invalid or the source
     * answers with an error
     */
    public static Result poll(ConnectorCatalog.Connector connector, ConnectorTrigger trigger,
            Map<String, ?> parameters, Instant since, String cursor, boolean firstPageOnly,
            ConnectionResolver.Credential credential, Duration timeout) throws ConnectorException {
        // The identity comparison requires the very trigger object registered under this id in
        // this connector, not merely one with the same id.
        if (connector == null || trigger == null || connector.trigger(trigger.id()) != trigger
                || !"poll".equals(trigger.kind())) {
            throw new ConnectorException(ConnectorException.INVALID_REQUEST, 0, null,
                    "The connector trigger is unknown or does not belong to the connector");
        }
        ConnectorTrigger.Poll poll = trigger.poll();
        Map<String, Object> values = new LinkedHashMap<>();
        if (parameters != null) {
            for (Map.Entry<String, ?> entry : parameters.entrySet()) {
                // Any undeclared name rejects the whole call before a request is sent.
                if (trigger.parameter(entry.getKey()) == null) {
                    throw new ConnectorException(ConnectorException.INVALID_INPUT, 0, null,
                            "Unknown trigger parameter " + entry.getKey());
                }
                values.put(entry.getKey(), entry.getValue());
            }
        }
        boolean timeCursor = "timestamp".equals(poll.cursorType());
        // The checkpoint is moved back by the overlap, e.g. since 12:00:00 with 60 overlap seconds
        // gives 11:59:00, so items near the boundary are fetched again.
        Instant lowerBound = since == null ? null : since.minusSeconds(poll.overlapSeconds());
        // A cursor is only sent when the poll action declares a parameter named cursor.
        if (trigger.pollAction().parameter("cursor") != null) {
            if (timeCursor) {
                // Timestamp cursors ignore the cursor argument; with no checkpoint yet the epoch
                // is sent.
                values.put("cursor", formatCursor(poll, lowerBound == null ? Instant.EPOCH : lowerBound));
            } else if (cursor != null) {
                values.put("cursor", cursor);
            }
        }
        // The first cycle is judged by the checkpoint that matches the cursor type: since for
        // timestamps, cursor otherwise.
        boolean firstProviderPoll = timeCursor ? since == null : cursor == null;
        // A first cycle fetches one page even if the config declares, say, 5 pages.
        int maxPages = firstPageOnly || firstProviderPoll ? 1 : poll.maxPages();
        List<Item> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        boolean sawOld = false;
        boolean morePages = false;
        String pagingToken = null;
        String nextCursor = null;
        int pages = 0;
        for (int page = 0; page < maxPages; page++) {
            // Numeric paging counts from the declared start; token paging sends the previous page's token.
            if (poll.pagingParam() != null) {
                if (poll.pagingNextPath() == null) {
                    // With pagingStart 1, the third iteration (page 2) sends 3; the value is a
                    // long.
                    values.put(poll.pagingParam(), (long) (poll.pagingStart() + page));
                } else if (pagingToken != null) {
                    values.put(poll.pagingParam(), pagingToken);
                } else {
                    values.remove(poll.pagingParam()); // no token yet: request the first page
                }
            }

            // Each page is its own request with its own timeout; a thrown exception discards items
            // already collected in this cycle.
            ConnectorResult result =
                    ConnectorRunner.runTriggerRequest(connector, trigger, values, credential, timeout);
            pages++;
            Object listValue = JsonPointer.get(result.data(), poll.itemsPath());
            if (!(listValue instanceof List<?> pageItems)) {
                // A missing or non-list value at the items path fails the cycle, carrying the
                // response status.
                throw new ConnectorException(ConnectorException.INVALID_RESPONSE, result.status(), null,
                        connector.displayName() + " " + trigger.id() + " returned no item list");
            }
            for (Object node : pageItems) {
                if (poll.excluded(node)) {
                    continue;
                }
                Object identity = JsonPointer.get(node, poll.itemIdPath());
                // Only string or number ids with non-empty text are accepted.
                if (!(identity instanceof String || identity instanceof Number)
                        || Templates.text(identity).isEmpty()) {
                    continue; // an item without a stable identity cannot be deduped
                }
                String id = Templates.text(identity);
                // The id set spans all pages of this cycle, so a later page's repeat is dropped;
                // earlier cycles are not consulted.
                if (id.length() > 200 || !ids.add(id)) {
                    continue; // over-long and duplicate ids are skipped
                }
                Instant occurredAt = poll.itemTimePath() == null ? null
                        : time(JsonPointer.get(node, poll.itemTimePath()));
                // Old items are dropped only for newest_first order; items without a readable time
                // are kept, and for other orders old items are kept too.
                if (lowerBound != null && occurredAt != null && occurredAt.isBefore(lowerBound)
                        && "newest_first".equals(poll.order())) {
                    sawOld = true; // older than the checkpoint: skip it and stop paging after this page
                    continue;
                }
                Map<String, Object> outputs = new LinkedHashMap<>();
                // Outputs follow the trigger's declared order, each read from the item by JSON
                // pointer and size-bounded.
                for (Map.Entry<String, String> output : trigger.outputs().entrySet()) {
                    outputs.put(output.getKey(), bounded(JsonPointer.get(node, output.getValue())));
                }
                items.add(new Item(id, occurredAt, outputs, summary(trigger, outputs, id)));
            }
            if (poll.cursorNextPath() != null) {
                // Read on every page; a later page with a string or number value overwrites the
                // earlier one, while a page without one leaves it unchanged.
                Object next = JsonPointer.get(result.data(), poll.cursorNextPath());
                if (next instanceof String || next instanceof Number) {
                    nextCursor = Templates.text(next);
                }
            }
            if (pageItems.isEmpty() || sawOld || poll.pagingParam() == null) {
                morePages = false;
                break; // empty page, a checkpoint crossed, or a single-shot source
            }
            if (poll.pagingNextPath() != null) {
                // A token that is absent or neither string nor number ends paging.
                Object token = JsonPointer.get(result.data(), poll.pagingNextPath());
                pagingToken = token instanceof String || token instanceof Number
                        ? Templates.text(token) : null;
                morePages = pagingToken != null; // a next token means more pages remain
                if (!morePages) {
                    break;
                }
            } else {
                morePages = true; // numeric paging: a non-empty page may have more behind it
            }
        }
        // Truncation is reported only when the loop used every allowed page and the last page
        // still pointed to more, e.g. maxPages 3, pages 3 and a next token present; first cycles
        // and single-page polls never report it.
        boolean truncated = !firstProviderPoll && !firstPageOnly && morePages && !sawOld
                && pages == maxPages;
        return new Result(items, truncated, nextCursor, pages);
    }

    /**
     * Renders a time checkpoint for a source: ISO-8601 by default, or the
     * declared java.time pattern in the declared zone.
     */
    static String formatCursor(ConnectorTrigger.Poll poll, Instant instant) {
        // Without a declared format the instant's ISO-8601 UTC text is used, ending in Z.
        if (poll.cursorFormat() == null) {
            return instant.toString();
        }
        // The zone is required because an Instant has no calendar fields of its own; the pattern
        // is rebuilt on each call.
        return DateTimeFormatter.ofPattern(poll.cursorFormat(), Locale.ROOT)
                .withZone(poll.cursorZone()).format(instant);
    }

    /** Item times arrive as ISO-8601 strings or epoch numbers (milliseconds above 100000000000, seconds otherwise). */
    public static Instant time(Object value) {
        if (value instanceof Number number) {
            // 1700000000 is read as seconds and 1700000000000 as milliseconds; a fractional number
            // loses its fraction through longValue.
            long raw = number.longValue();
            return raw > 100000000000L ? Instant.ofEpochMilli(raw) : Instant.ofEpochSecond(raw);
        }
        if (!(value instanceof String string)) {
            // Any other type, including null, gives no time.
            return null;
        }
        String text = string.trim();
        // A UTC time ending in 'Z' without a '+' offset parses directly as an Instant.
        if (text.endsWith("Z") && text.indexOf('+', 10) < 0) {
            try {
                return Instant.parse(text);
            } catch (DateTimeParseException ex) {
                return logged(ex);
            }
        }
        // A trailing sign and four digits, e.g. -0500, selects the colon-less pattern, which also
        // expects exactly three fraction digits; anything else must be ISO offset text, so a
        // string without any offset yields null.
        DateTimeFormatter formatter = text.matches(".*[+-]\\d{4}$") ? JIRA_TIME
                : DateTimeFormatter.ISO_OFFSET_DATE_TIME;
        try {
            return OffsetDateTime.parse(text, formatter).toInstant();
        } catch (DateTimeParseException ex) {
            return logged(ex);
        }
    }

    /** An unreadable time degrades to null: the item is kept without a time. */
    private static Instant logged(DateTimeParseException ex) {
        // Logged at FINE only, so unreadable times stay quiet at default levels.
        Logger.getLogger("ConnectorPoller").log(Level.FINE, "Unreadable item time: {0}",
                FailureDiagnostics.describe(ex));
        return null;
    }

    private static Object bounded(Object value) {
        // Strings over 4000 characters are cut to their first 4000.
        if (value instanceof String text && text.length() > MAX_OUTPUT_TEXT) {
            return text.substring(0, MAX_OUTPUT_TEXT);
        }
        if (value instanceof Map || value instanceof List) {
            // A map or list stays structured when its JSON text fits; only an oversize one is
            // replaced by cut JSON text.
            String rendered = Templates.toJson(value).toString();
            if (rendered.length() > MAX_OUTPUT_TEXT) {
                return rendered.substring(0, MAX_OUTPUT_TEXT);
            }
        }
        // Numbers, booleans, null and short strings pass unchanged.
        return value;
    }

    private static String summary(ConnectorTrigger trigger, Map<String, Object> outputs, String fallback) {
        // The summary template is filled from this item's bounded outputs.
        String text = trigger.summary() == null ? null
                : Templates.substituteText(trigger.summary(), outputs, UnaryOperator.identity());
        if (text == null || text.trim().isEmpty()) {
            // A missing or blank rendering falls back to the item id.
            text = fallback;
        }
        // Each run of control characters becomes a single space, so a newline cannot split the
        // summary.
        text = text.replaceAll("[\\p{Cntrl}]+", " ").trim();
        return text.length() <= MAX_SUMMARY ? text : text.substring(0, MAX_SUMMARY);
    }
}
