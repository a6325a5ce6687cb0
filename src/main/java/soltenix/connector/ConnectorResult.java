/*
 * Holds one connector response: its HTTP status, the parsed response data, and the named outputs
 * taken from it. The poller reads status and data to find items and report failures; toMap
 * flattens all three into a new mutable map.
 */
package soltenix.connector;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A connector response's status and data plus its exposed outputs. */
public final class ConnectorResult {

    private final int status;
    private final Object data;
    private final Map<String, Object> outputs;

    public ConnectorResult(int status, Object data, Map<String, Object> outputs) {
        this.status = status;
        this.data = data;
        // A null outputs map is stored as empty; otherwise it is copied, so later edits by the
        // caller do not show.
        this.outputs = Collections.unmodifiableMap(new LinkedHashMap<>(outputs == null ? Map.of() : outputs));
    }

    public int status() {
        return status;
    }

    public Object data() {
        return data;
    }

    public Map<String, Object> outputs() {
        return outputs;
    }

    /**
     * Each call builds a new map and copies outputs, but data is the same object, not a copy.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("status", status);
        map.put("data", data);
        map.put("outputs", new LinkedHashMap<>(outputs));
        return map;
    }
}
