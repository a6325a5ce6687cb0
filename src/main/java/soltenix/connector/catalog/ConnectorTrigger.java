/*
 * A connector trigger: an event source that the engine polls through one of the connector's
 * actions. Its Poll settings tell the poller where the items, their ids and times stand in a
 * response, how to page, and which items to leave out.
 */
package soltenix.connector.catalog;

import java.time.ZoneId;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A poll-kind trigger of a connector. */
public final class ConnectorTrigger {

    private final String id;
    private final String kind;
    private final Map<String, ConnectorCatalog.Parameter> parameters;
    private final ConnectorCatalog.Action pollAction;
    private final Map<String, String> outputs;
    private final String summary;
    private final Poll poll;

    ConnectorTrigger(JSONObject json, ConnectorCatalog.Action pollAction) {
        this.id = json.getString("id");
        this.kind = json.getString("kind");
        this.parameters = ConnectorCatalog.readParameters(json.optJSONArray("parameters"));
        this.pollAction = pollAction;
        this.outputs = ConnectorCatalog.readOutputs(json.optJSONArray("outputs"));
        this.summary = json.optString("summary", null);
        this.poll = new Poll(json.getJSONObject("poll"));
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    /** The declared parameter, or null. */
    public ConnectorCatalog.Parameter parameter(String name) {
        return parameters.get(name);
    }

    public ConnectorCatalog.Action pollAction() {
        return pollAction;
    }

    /** Output name to JSON pointer into one item, in declared order. */
    public Map<String, String> outputs() {
        return outputs;
    }

    /** A {{output}} template for an item's summary, or null. */
    public String summary() {
        return summary;
    }

    public Poll poll() {
        return poll;
    }

    /** How one poll cycle reads and pages the poll action's responses. */
    public static final class Poll {
        private final String cursorType;
        private final int overlapSeconds;
        private final int maxPages;
        private final String pagingParam;
        private final String pagingNextPath;
        private final int pagingStart;
        private final String itemsPath;
        private final String itemIdPath;
        private final String itemTimePath;
        private final String order;
        private final String cursorNextPath;
        private final String cursorFormat;
        private final ZoneId cursorZone;
        private final String excludePath;
        private final JSONArray excludeValues;

        Poll(JSONObject json) {
            this.cursorType = json.optString("cursorType", null);
            this.overlapSeconds = json.optInt("overlapSeconds", 0);
            this.maxPages = json.optInt("maxPages", 1);
            this.pagingParam = json.optString("pagingParam", null);
            this.pagingNextPath = json.optString("pagingNextPath", null);
            this.pagingStart = json.optInt("pagingStart", 0);
            this.itemsPath = json.getString("itemsPath");
            this.itemIdPath = json.getString("itemIdPath");
            this.itemTimePath = json.optString("itemTimePath", null);
            this.order = json.optString("order", null);
            this.cursorNextPath = json.optString("cursorNextPath", null);
            this.cursorFormat = json.optString("cursorFormat", null);
            this.cursorZone = ZoneId.of(json.optString("cursorZone", "UTC"));
            JSONObject exclude = json.optJSONObject("exclude");
            this.excludePath = exclude == null ? null : exclude.getString("pointer");
            this.excludeValues = exclude == null ? new JSONArray() : exclude.getJSONArray("values");
        }

        /** "timestamp" for a time checkpoint, or null. */
        public String cursorType() {
            return cursorType;
        }

        public int overlapSeconds() {
            return overlapSeconds;
        }

        public int maxPages() {
            return maxPages;
        }

        public String pagingParam() {
            return pagingParam;
        }

        /** Pointer to the next page's token; null for numeric paging. */
        public String pagingNextPath() {
            return pagingNextPath;
        }

        public int pagingStart() {
            return pagingStart;
        }

        public String itemsPath() {
            return itemsPath;
        }

        public String itemIdPath() {
            return itemIdPath;
        }

        public String itemTimePath() {
            return itemTimePath;
        }

        /** "newest_first" when the source answers newest items first, or null. */
        public String order() {
            return order;
        }

        public String cursorNextPath() {
            return cursorNextPath;
        }

        /** A java.time pattern for time cursors, or null for ISO-8601. */
        public String cursorFormat() {
            return cursorFormat;
        }

        public ZoneId cursorZone() {
            return cursorZone;
        }

        /** True when the item's value at the declared pointer is one of the declared values. */
        public boolean excluded(Object item) {
            Object value = excludePath == null ? null : JsonPointer.get(item, excludePath);
            for (int i = 0; value != null && i < excludeValues.length(); i++) {
                if (Templates.text(excludeValues.get(i)).equals(Templates.text(value))) {
                    return true;
                }
            }
            return false;
        }
    }
}
