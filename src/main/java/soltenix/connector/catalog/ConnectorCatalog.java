/*
 * The declarative connectors: each connector's base URL, its actions (method, path, typed
 * parameters, outputs read by JSON pointer) and its poll triggers. The default catalog ships as
 * the classpath resource soltenix/connector/catalog/connectors.json and is loaded once; the setting
 * soltenix.connector.<id>.baseUrl replaces a connector's base URL.
 */
package soltenix.connector.catalog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The connectors that steps and triggers can use. */
public final class ConnectorCatalog {

    private static ConnectorCatalog defaultCatalog;

    private final Map<String, Connector> connectors = new LinkedHashMap<>();

    private ConnectorCatalog() {
    }

    /** The catalog shipped with the module, loaded on first use. */
    public static synchronized ConnectorCatalog getDefault() {
        if (defaultCatalog == null) {
            try (InputStream in = ConnectorCatalog.class.getResourceAsStream("connectors.json")) {
                if (in == null) {
                    throw new IOException("connectors.json is not on the classpath");
                }
                defaultCatalog = fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new ConnectorCatalogException("The default connector catalog is missing", e);
            }
        }
        return defaultCatalog;
    }

    /** Parses a catalog: {"connectors": [...]}, kept in file order. */
    public static ConnectorCatalog fromJson(String json) {
        try {
            ConnectorCatalog catalog = new ConnectorCatalog();
            JSONArray list = new JSONObject(json).getJSONArray("connectors");
            for (int i = 0; i < list.length(); i++) {
                Connector connector = new Connector(list.getJSONObject(i));
                catalog.connectors.put(connector.id(), connector);
            }
            return catalog;
        } catch (JSONException | IllegalArgumentException | DateTimeException e) {
            throw new ConnectorCatalogException("The connector catalog is malformed: " + e.getMessage(), e);
        }
    }

    /** The connector, or null when unknown. */
    public Connector connector(String id) {
        return connectors.get(id);
    }

    public List<Connector> connectors() {
        return List.copyOf(connectors.values());
    }

    /** Reads an ordered list of {"name", "pointer"} pairs. */
    static Map<String, String> readOutputs(JSONArray list) {
        Map<String, String> outputs = new LinkedHashMap<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            outputs.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i).getString("pointer"));
        }
        return Collections.unmodifiableMap(outputs);
    }

    /** Reads an ordered list of parameter declarations. */
    static Map<String, Parameter> readParameters(JSONArray list) {
        Map<String, Parameter> parameters = new LinkedHashMap<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            String type = item.getString("type");
            if (!List.of("string", "number", "boolean", "object", "array").contains(type)) {
                throw new IllegalArgumentException("unknown parameter type " + type);
            }
            parameters.put(item.getString("name"),
                    new Parameter(item.getString("name"), type, item.optBoolean("required")));
        }
        return parameters;
    }

    /** One connector: a provider's base URL, actions and triggers. */
    public static final class Connector {
        private final String id;
        private final String displayName;
        private final String baseUrl;
        private final String errorCodePath;
        private final Map<String, Action> actions = new LinkedHashMap<>();
        private final Map<String, ConnectorTrigger> triggers = new LinkedHashMap<>();

        Connector(JSONObject json) {
            this.id = json.getString("id");
            this.displayName = json.getString("displayName");
            this.baseUrl = json.getString("baseUrl");
            this.errorCodePath = json.optString("errorCodePath", null);
            JSONArray actionList = json.getJSONArray("actions");
            for (int i = 0; i < actionList.length(); i++) {
                Action action = new Action(actionList.getJSONObject(i));
                actions.put(action.id(), action);
            }
            JSONArray triggerList = json.optJSONArray("triggers");
            for (int i = 0; triggerList != null && i < triggerList.length(); i++) {
                JSONObject trigger = triggerList.getJSONObject(i);
                Action pollAction = actions.get(trigger.getString("action"));
                if (pollAction == null) {
                    throw new IllegalArgumentException("trigger " + trigger.getString("id") + " polls an unknown action");
                }
                triggers.put(trigger.getString("id"), new ConnectorTrigger(trigger, pollAction));
            }
        }

        public String id() {
            return id;
        }

        public String displayName() {
            return displayName;
        }

        /** The declared base URL, unless the setting soltenix.connector.<id>.baseUrl replaces it. */
        public String baseUrl() {
            return System.getProperty("soltenix.connector." + id + ".baseUrl", baseUrl);
        }

        /** JSON pointer to the provider's error code in a response, or null. */
        public String errorCodePath() {
            return errorCodePath;
        }

        public Action action(String id) {
            return actions.get(id);
        }

        public List<Action> actions() {
            return List.copyOf(actions.values());
        }

        /** The trigger, the same object each time, or null when unknown. */
        public ConnectorTrigger trigger(String id) {
            return triggers.get(id);
        }
    }

    /** One HTTP request a connector can make. */
    public static final class Action {
        private final String id;
        private final String method;
        private final String path;
        private final Map<String, Parameter> parameters;
        private final Map<String, String> outputs;
        private final boolean readOnly;
        private final Status status;

        Action(JSONObject json) {
            this.id = json.getString("id");
            this.method = json.getString("method");
            this.path = json.getString("path");
            this.parameters = readParameters(json.optJSONArray("parameters"));
            this.outputs = readOutputs(json.optJSONArray("outputs"));
            this.readOnly = json.optBoolean("readOnly", false);
            this.status = Status.valueOf(json.getString("status").toUpperCase(Locale.ROOT));
        }

        public String id() {
            return id;
        }

        public String method() {
            return method;
        }

        /** The path below the base URL; it may hold {{name}} path parameters. */
        public String path() {
            return path;
        }

        public Parameter parameter(String name) {
            return parameters.get(name);
        }

        public List<Parameter> parameters() {
            return new ArrayList<>(parameters.values());
        }

        /** Output name to JSON pointer into the response. */
        public Map<String, String> outputs() {
            return outputs;
        }

        public boolean readOnly() {
            return readOnly;
        }

        public boolean verified() {
            return status == Status.VERIFIED;
        }

        public Status status() {
            return status;
        }
    }

    /** A declared parameter: its type is string, number, boolean, object or array. */
    public record Parameter(String name, String type, boolean required) {
    }

    /** How far an action has been checked against its provider. */
    public enum Status {
        VERIFIED, BETA;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
