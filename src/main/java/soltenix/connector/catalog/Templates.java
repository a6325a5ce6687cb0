/*
 * Text helpers shared by connectors: a value's plain text, a plain value as org.json, and filling
 * {{name}} placeholders in a template such as an action path or a trigger summary.
 */
package soltenix.connector.catalog;

import soltenix.interfaces.engine.ProviderResponseSafety;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Value text and placeholder templates. */
public final class Templates {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([^{}\\s]+)\\s*\\}\\}");

    private Templates() {
    }

    /** A value's plain text: numbers without a trailing .0, maps and lists as JSON, null as empty. */
    public static String text(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        if ((value instanceof Double || value instanceof Float) && Double.isFinite(((Number) value).doubleValue())
                || value instanceof BigDecimal) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        if (value instanceof Map || value instanceof List) {
            return toJson(value).toString();
        }
        return String.valueOf(value);
    }

    /** A plain Map/List/scalar value as an org.json value. */
    public static Object toJson(Object value) {
        return ProviderResponseSafety.jsonValue(value);
    }

    /** Fills each {{name}} with the escaped text of its value; an unknown name gives empty text. */
    public static String substituteText(String template, Map<String, ?> values, UnaryOperator<String> escape) {
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result,
                    Matcher.quoteReplacement(escape.apply(text(values.get(matcher.group(1))))));
        }
        return matcher.appendTail(result).toString();
    }
}
