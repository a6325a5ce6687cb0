/*
 * Sends one connector request. validateInput checks step input against an action's declared
 * parameters; run fills the action's path, puts the other values in the query string (GET) or a
 * JSON body, refuses a URL outside the credential's allowed base, sends the request without
 * following redirects and classifies the answer into a ConnectorResult or a ConnectorException.
 * Every secret value of the credential is masked in messages and returned data.
 */
package soltenix.connector;

import soltenix.connector.catalog.ConnectorCatalog;
import soltenix.connector.catalog.ConnectorTrigger;
import soltenix.connector.catalog.JsonPointer;
import soltenix.connector.catalog.Templates;
import soltenix.interfaces.engine.ConnectionResolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Validates connector input and runs one HTTP request.
 */
public final class ConnectorRunner {

    /** A response body larger than this is refused. */
    public static final int MAX_RESPONSE_BYTES = 5 * 1024 * 1024;

    /**
     * Redirects are never followed, so a 3xx reply reaches run and is reported as
     * REDIRECT_NOT_FOLLOWED rather than silently fetching another URL.
     */
    private static final HttpClient CLIENT =
            HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    private ConnectorRunner() {
    }

    /**
     * The accepted values in declared order; absent and null values are left out.
     *
     * @throws ConnectorException INVALID_INPUT for an undeclared name, a missing or blank required
     * value, or a value of the wrong type
     */
    public static Map<String, Object> validateInput(ConnectorCatalog.Action action, Map<String, Object> input)
            throws ConnectorException {
        // Every input name must be declared, and this is checked before any required or type
        // check.
        for (String name : input.keySet()) {
            if (action.parameter(name) == null) {
                throw invalidInput("Unknown parameter " + name + " for action " + action.id());
            }
        }
        Map<String, Object> values = new LinkedHashMap<>();
        for (ConnectorCatalog.Parameter parameter : action.parameters()) {
            Object value = input.get(parameter.name());
            // A blank string counts as missing for a required parameter; for an optional one it
            // goes on to the type check and is kept, while null and JSONObject.NULL are dropped.
            if (value == null || value == JSONObject.NULL || value instanceof String text && text.isBlank()) {
                if (parameter.required()) {
                    throw invalidInput(parameter.name() + " is required");
                }
                if (value == null || value == JSONObject.NULL) {
                    continue;
                }
            }
            // The catalog admits only five type names, so the default branch is the "array" type.
            boolean typed = switch (parameter.type()) {
                case "string" -> value instanceof String;
                case "number" -> value instanceof Number;
                case "boolean" -> value instanceof Boolean;
                case "object" -> value instanceof Map;
                default -> value instanceof List;
            };
            if (!typed) {
                throw invalidInput(parameter.name() + " must be of type " + parameter.type());
            }
            values.put(parameter.name(), value);
        }
        return values;
    }

    /** Runs a trigger's poll action with the given values. */
    public static ConnectorResult runTriggerRequest(ConnectorCatalog.Connector connector, ConnectorTrigger trigger,
            Map<String, Object> values, ConnectionResolver.Credential credential, Duration timeout)
            throws ConnectorException {
        // Trigger polls always run with official set to false.
        return run(connector, trigger.pollAction(), values, credential, timeout, false);
    }

    /**
     * Runs one action: the status, the response as plain Map/List values, and the action's outputs.
     *
     * @throws ConnectorException classified by the code constants of ConnectorException
     */
    public static ConnectorResult run(ConnectorCatalog.Connector connector, ConnectorCatalog.Action action,
            Map<String, Object> values, ConnectionResolver.Credential credential, Duration timeout,
            boolean official) throws ConnectorException {
        // Strings here are masked in error messages and in returned data; a null list means
        // nothing is masked.
        List<String> secrets = credential.secretValues() == null ? List.of() : credential.secretValues();
        Map<String, Object> rest = new LinkedHashMap<>(values);
        // Values named in the path are removed from the query or body; for example, path
        // "/channels/{{channel}}" with {channel: "C1", limit: 10} leaves rest = {limit: 10}.
        rest.keySet().removeIf(name -> action.path().contains("{{" + name + "}}"));
        // Path values are URL-encoded, and a placeholder with no value becomes empty text.
        String url = connector.baseUrl() + Templates.substituteText(action.path(), values, ConnectorRunner::encode);
        boolean get = "GET".equals(action.method());
        // A GET sends the remaining values as a query string; for example, limit 10.0 and q "a b"
        // give "?limit=10&q=a%20b".
        if (get && !rest.isEmpty()) {
            List<String> query = new ArrayList<>();
            rest.forEach((name, value) -> query.add(encode(name) + "=" + encode(Templates.text(value))));
            url += "?" + String.join("&", query);
        }
        // A plain string prefix test on the final URL, query included; a missing allowed base
        // refuses every request.
        if (credential.allowedBaseUrl() == null || !url.startsWith(credential.allowedBaseUrl())) {
            throw new ConnectorException(ConnectorException.URL_NOT_ALLOWED, 0, null,
                    mask(connector.displayName() + " " + action.id() + " may not call " + url, secrets));
        }
        // Any method other than GET sends the remaining values as a JSON body, "{}" when none
        // remain.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).timeout(timeout)
                .method(action.method(), get ? HttpRequest.BodyPublishers.noBody()
                        : HttpRequest.BodyPublishers.ofString(Templates.toJson(rest).toString()));
        if (!get) {
            request.header("Content-Type", "application/json");
        }
        // Credential headers are added after Content-Type.
        credential.headers().forEach(request::header);
        String name = connector.displayName() + " " + action.id();
        int status;
        byte[] body;
        try {
            HttpResponse<InputStream> response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
            status = response.statusCode();
            try (InputStream in = response.body()) {
                // Reads at most one byte past the limit, which is enough to detect an oversized
                // body without buffering all of it.
                body = in.readNBytes(MAX_RESPONSE_BYTES + 1);
            }
        } catch (HttpTimeoutException e) {
            throw new ConnectorException(ConnectorException.TIMEOUT, 0, null, name + " timed out after " + timeout);
        } catch (IOException e) {
            throw new ConnectorException(ConnectorException.UNREACHABLE, 0, null,
                    mask(name + " could not be reached: " + e.getMessage(), secrets));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ConnectorException(ConnectorException.INTERRUPTED, 0, null, name + " was interrupted");
        }
        if (body.length > MAX_RESPONSE_BYTES) {
            throw new ConnectorException(ConnectorException.RESPONSE_TOO_LARGE, status, null,
                    name + " answered more than " + MAX_RESPONSE_BYTES + " bytes");
        }
        // Secrets are masked in string values only; map keys are copied unmasked, and a body that
        // is not JSON gives null.
        Object data = masked(parse(new String(body, StandardCharsets.UTF_8)), secrets);
        // Only a string or number at the error pointer counts as a provider error code.
        Object code = connector.errorCodePath() == null ? null : JsonPointer.get(data, connector.errorCodePath());
        String serviceCode = code instanceof String || code instanceof Number ? Templates.text(code) : null;
        // Checked in this order: 4xx/5xx, then 3xx, then a 2xx whose body is not JSON, then a
        // provider code; for example, 200 with {"ok":false,"error":"x"} and pointer "/error" gives
        // SERVICE_ERROR "x".
        String failed = status >= 400 ? classify(status) : status >= 300 ? ConnectorException.REDIRECT_NOT_FOLLOWED
                : data == null ? ConnectorException.INVALID_RESPONSE
                : serviceCode != null ? ConnectorException.SERVICE_ERROR : null;
        if (failed != null) {
            throw new ConnectorException(failed, status, serviceCode, mask(name + " failed with HTTP " + status
                    + (serviceCode == null ? "" : " (" + serviceCode + ")"), secrets));
        }
        Map<String, Object> outputs = new LinkedHashMap<>();
        // An output whose pointer finds nothing is stored as null rather than failing.
        action.outputs().forEach((output, pointer) -> outputs.put(output, JsonPointer.get(data, pointer)));
        return new ConnectorResult(status, data, outputs);
    }

    /**
     * Only 401, 403 and 429 get their own codes; every other status of 400 or more is HTTP_ERROR.
     */
    private static String classify(int status) {
        return switch (status) {
            case 401 -> ConnectorException.UNAUTHORIZED;
            case 403 -> ConnectorException.FORBIDDEN;
            case 429 -> ConnectorException.RATE_LIMITED;
            default -> ConnectorException.HTTP_ERROR;
        };
    }

    /** The body as plain Map/List values, or null when it is not JSON. */
    private static Object parse(String body) {
        try {
            String text = body.trim();
            return text.startsWith("{") ? new JSONObject(text).toMap()
                    : text.startsWith("[") ? new JSONArray(text).toList() : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Builds new maps and lists, so the parsed document is not changed in place.
     */
    private static Object masked(Object value, List<String> secrets) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            map.forEach((key, item) -> copy.put(String.valueOf(key), masked(item, secrets)));
            return copy;
        }
        if (value instanceof List<?> list) {
            List<Object> copy = new ArrayList<>();
            list.forEach(item -> copy.add(masked(item, secrets)));
            return copy;
        }
        return value instanceof String text ? mask(text, secrets) : value;
    }

    /**
     * Null and empty secrets are skipped; each occurrence of a secret becomes "***".
     */
    private static String mask(String text, List<String> secrets) {
        for (String secret : secrets) {
            if (secret != null && !secret.isEmpty()) {
                text = text.replace(secret, "***");
            }
        }
        return text;
    }

    /**
     * URLEncoder writes a space as "+"; a literal "+" is already "%2B", so only spaces become
     * "%20", as path segments need.
     */
    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Input errors carry status 0 and no provider code.
     */
    private static ConnectorException invalidInput(String message) {
        return new ConnectorException(ConnectorException.INVALID_INPUT, 0, null, message);
    }
}
