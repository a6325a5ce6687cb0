/*
 * The operation of a step: its type and its parameters. Parameters may hold {{name}} and {{a.b}}
 * references to the run's variables; resolveParametersDeep fills them at any depth.
 */
package soltenix.interfaces.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A step's operation type and parameter map. */
public final class Operation {

    private static final Pattern REFERENCE = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");

    private final String type;
    private final Map<String, Object> parameters;

    /** The parameters are copied, keeping their order. */
    public Operation(String type, Map<String, Object> parameters) {
        this.type = type;
        this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
    }

    public String getType() {
        return type;
    }

    /**
     * A new map of the parameters with every reference filled from the variables. A string that is
     * exactly one reference takes the variable's value and type; a reference inside longer text
     * takes the value's text, and an unknown name gives null alone or empty text inside text.
     */
    public Map<String, Object> resolveParametersDeep(Map<String, Object> variables) {
        @SuppressWarnings("unchecked")
        Map<String, Object> resolved = (Map<String, Object>) resolve(parameters, variables);
        return resolved;
    }

    private static Object resolve(Object value, Map<String, Object> variables) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> resolved = new LinkedHashMap<>();
            map.forEach((key, item) -> resolved.put(String.valueOf(key), resolve(item, variables)));
            return resolved;
        }
        if (value instanceof List<?> list) {
            List<Object> resolved = new ArrayList<>();
            list.forEach(item -> resolved.add(resolve(item, variables)));
            return resolved;
        }
        if (!(value instanceof String text)) {
            return value;
        }
        Matcher whole = REFERENCE.matcher(text);
        if (whole.matches()) {
            return lookup(variables, whole.group(1));
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            Object found = lookup(variables, matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(found == null ? "" : String.valueOf(found)));
        }
        return matcher.appendTail(result).toString();
    }

    /** Dotted names walk into nested maps; a missing step gives null. */
    private static Object lookup(Map<String, Object> variables, String name) {
        Object current = variables;
        for (String part : name.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                return null;
            }
            current = map.get(part);
        }
        return current;
    }
}
