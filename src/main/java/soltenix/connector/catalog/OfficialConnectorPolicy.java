/*
 * What an official connection may do: the actions it may run, and the input normalization that
 * its requests get before validation.
 */
package soltenix.connector.catalog;

import java.util.Set;

import org.json.JSONObject;

/** The official connections' action policy. */
public final class OfficialConnectorPolicy {

    /** connector id + " " + action id of each action an official connection may run. */
    private static final Set<String> SUPPORTED = Set.of(
            "slack post_message", "slack list_messages",
            "notion create_page",
            "airtable list_records", "airtable create_record");

    private OfficialConnectorPolicy() {
    }

    public static boolean supportsAction(String connectorId, String actionId) {
        return SUPPORTED.contains(connectorId + " " + actionId);
    }

    /** A new object without null values, with top-level strings trimmed. */
    public static JSONObject normalizeInput(String connectorId, String actionId, JSONObject input) {
        JSONObject normalized = new JSONObject();
        for (String key : input.keySet()) {
            Object value = input.opt(key);
            if (value != null && value != JSONObject.NULL) {
                normalized.put(key, value instanceof String text ? text.trim() : value);
            }
        }
        return normalized;
    }
}
