/*
 * Turns what a provider answered, held as plain Java values, into org.json values that keep every
 * key, so the answer can be recorded and read back whole.
 */
package soltenix.interfaces.engine;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Plain values to org.json values. */
public final class ProviderResponseSafety {

    private ProviderResponseSafety() {
    }

    /**
     * Maps become JSONObjects, lists JSONArrays and null JSONObject.NULL, at any depth; a key whose
     * value is null is kept. Other values pass unchanged.
     */
    public static Object jsonValue(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map<?, ?> map) {
            JSONObject object = new JSONObject();
            map.forEach((key, item) -> object.put(String.valueOf(key), jsonValue(item)));
            return object;
        }
        if (value instanceof List<?> list) {
            JSONArray array = new JSONArray();
            list.forEach(item -> array.put(jsonValue(item)));
            return array;
        }
        return value;
    }
}
