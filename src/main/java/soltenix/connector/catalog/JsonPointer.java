/*
 * Reads one value out of a parsed JSON document by an RFC 6901 pointer such as /records/0/id.
 * Documents are the plain Map and List values that connector responses are turned into.
 */
package soltenix.connector.catalog;

import java.util.List;
import java.util.Map;

/** RFC 6901 JSON pointers over plain Map/List values. */
public final class JsonPointer {

    private JsonPointer() {
    }

    /** The value at the pointer, or null when the path is missing; "" is the whole document. */
    public static Object get(Object document, String pointer) {
        if (pointer == null || !pointer.isEmpty() && !pointer.startsWith("/")) {
            return null;
        }
        Object current = document;
        for (String token : pointer.isEmpty() ? new String[0] : pointer.substring(1).split("/", -1)) {
            String key = token.replace("~1", "/").replace("~0", "~");
            if (current instanceof Map<?, ?> map) {
                current = map.get(key);
            } else if (current instanceof List<?> list && key.matches("0|[1-9][0-9]{0,8}")
                    && Integer.parseInt(key) < list.size()) {
                current = list.get(Integer.parseInt(key));
            } else {
                return null;
            }
        }
        return current;
    }
}
