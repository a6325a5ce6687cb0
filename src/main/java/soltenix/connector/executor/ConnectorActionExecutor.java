/*
 * Runs one action of a declarative connector for a workflow step and stores the action's full
 * result in a variable, returning a short summary to the step view. execute resolves and checks
 * the parameters with the private helpers, looks up the connector and action in the catalog, and
 * gets a credential from the runtime's ConnectionResolver. Official connections get a policy check
 * and input normalization, and their actions that are not read-only run through
 * OfficialEffects.write, whose JSON result resultOf turns back into a ConnectorResult. call holds
 * the masking of secrets and the single retry after an unauthorized answer. failure builds error
 * data keyed by an error code.
 */
package soltenix.connector.executor;

import soltenix.connector.ConnectorException;
import soltenix.connector.ConnectorResult;
import soltenix.connector.ConnectorRunner;
import soltenix.connector.catalog.ConnectorCatalog;
import soltenix.connector.catalog.ConnectorCatalogException;
import soltenix.connector.catalog.OfficialConnectorPolicy;
import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.OfficialEffects;
import soltenix.interfaces.engine.ProviderResponseSafety;
import soltenix.interfaces.engine.RunEffectJournal;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.executor.BaseStepExecutor;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.interfaces.util.FailureDiagnostics;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs one action of a declarative connector with a connection saved on the Connections page.
 * The connections are taken from the {@link RuntimeExecutionControl} of the running automation;
 * without them the step fails.
 */
public final class ConnectorActionExecutor extends BaseStepExecutor {

    /**
     * Operation type identifier, also used as the prefix of argument error messages.
     */
    static final String TYPE = "connector.action";
    /**
     * Variable that receives the result map when the step gives no outputVariable.
     */
    static final String DEFAULT_OUTPUT_VARIABLE = "__connector_result__";
    static final int DEFAULT_TIMEOUT_SECONDS = 60;
    /**
     * Upper bound checked by timeoutSeconds; any value outside 1 to 600 fails the step.
     */
    static final int MAX_TIMEOUT_SECONDS = 600;

    /**
     * When null, execute falls back to ConnectorCatalog.getDefault() on each run, which is what
     * the public constructor gives.
     */
    private final ConnectorCatalog catalog;

    public ConnectorActionExecutor() {
        this(null);
    }

    /**
     * Package-private so that a different catalog can be supplied in place of the default.
     */
    ConnectorActionExecutor(ConnectorCatalog catalog) {
        this.catalog = catalog;
    }

    @Override
    protected String getOperationTypeIdentifier() {
        return TYPE;
    }

    @Override
    public String getDescription() {
        return "Calls one action of a declarative connector (Notion, Airtable, Slack) with a saved connection";
    }

    @Override
    public StepResult execute(Step step, Object context) {
        // Any other context type fails with a plain message and no errorCode data.
        if (!(context instanceof ExecutionContext executionContext)) {
            return StepResult.failure("Invalid execution context");
        }
        try {
            Operation operation = step.getOperation();
            // Parameters are resolved against the current variables before any check, so
            // connector, action and input may come from earlier steps.
            Map<String, Object> params = operation.resolveParametersDeep(executionContext.getVariables());

            // A missing or blank value throws IllegalArgumentException, which ends as the failure
            // "connector.action: connector is required".
            String connectorId = requireText(params, "connector");
            String actionId = requireText(params, "action");
            String connectionId = requireText(params, "connection");
            String outputVariable = optionalText(params, "outputVariable", DEFAULT_OUTPUT_VARIABLE);
            int timeoutSeconds = timeoutSeconds(params.get("timeoutSeconds"));
            Map<String, Object> input = inputMap(params.get("input"));

            ConnectorCatalog connectors = catalog != null ? catalog : ConnectorCatalog.getDefault();
            ConnectorCatalog.Connector connector = connectors.connector(connectorId);
            if (connector == null) {
                List<String> known = new ArrayList<>();
                // Collects the ids of every connector in the catalog so the failure message lists
                // the valid choices.
                connectors.connectors().forEach(item -> known.add(item.id()));
                return StepResult.failure("Unknown connector '" + connectorId + "'; available connectors: " + known);
            }
            ConnectorCatalog.Action action = connector.action(actionId);
            if (action == null) {
                List<String> known = new ArrayList<>();
                connector.actions().forEach(item -> known.add(item.id()));
                return StepResult.failure("Unknown action '" + actionId + "' for connector " + connectorId
                        + "; available actions: " + known);
            }

            RuntimeExecutionControl control = executionContext.getRuntimeExecutionControl();
            ConnectionResolver connections = control == null ? null : control.getConnections();
            // Null when the context has no runtime control or the control has no resolver; status
            // 0 keeps the status key out of the failure data.
            if (connections == null) {
                return failure("CONNECTIONS_UNAVAILABLE", 0, null,
                        "Connections are not available in this runtime; run the automation from SolteNix Desktop");
            }
            boolean official = connections.isOfficialConnection(connectionId);
            if (official) {
                // Only official connections call checkActive, and it runs before the policy check.
                control.checkActive();
                if (!OfficialConnectorPolicy.supportsAction(connectorId, actionId)) {
                    return failure("CONNECTION_DENIED", 0, null,
                            "This action is not supported by the official connection");
                }
                // The normalized JSONObject is turned back into a map, so nested JSON objects and
                // arrays reach validation as Map and List values.
                input = OfficialConnectorPolicy.normalizeInput(
                        connectorId, actionId, new JSONObject(input)).toMap();
            }
            // An unverified action is only logged at FINE and still runs.
            if (!action.verified()) {
                Logger.getLogger("ConnectorActionExecutor")
                        .log(Level.FINE,
                        "Running connector action {0} {1}, which is not yet verified (status {2})",
                        new Object[]{connectorId, actionId, action.status().id()});
            }

            // Validation runs after normalization and before the credential lookup, so bad input
            // fails without asking the resolver for a secret.
            Map<String, Object> values = ConnectorRunner.validateInput(action, input);
            ConnectionResolver.Credential credential =
                    connections.credentialForAction(connectionId, connectorId, actionId);
            // A null credential fails with CONNECTION_NOT_FOUND instead of running the action
            // without one.
            if (credential == null) {
                return failure("CONNECTION_NOT_FOUND", 0, null,
                        "Connection '" + connectionId + "' has no saved secret for connector " + connectorId
                        + "; update it on the Connections page");
            }

            // Official writes run call with official set to true inside OfficialEffects.write,
            // pass its map through ProviderResponseSafety.jsonValue and read it back with
            // resultOf; reads and non-official connections call directly.
            ConnectorResult result = official && !action.readOnly()
                    ? resultOf(OfficialEffects.write(
                            executionContext,
                            step,
                            () -> (JSONObject) ProviderResponseSafety.jsonValue(call(connections, connectionId,
                                    connector, action, values, credential, timeoutSeconds, true).toMap())))
                    : call(connections, connectionId, connector, action, values, credential, timeoutSeconds,
                            official);

            // The whole result map goes to the variable, while the step data below carries only
            // scalar outputs.
            executionContext.setVariable(outputVariable, result.toMap());

            Map<String, Object> data = new LinkedHashMap<>();
            data.put("connector", connectorId);
            data.put("action", actionId);
            data.put("status", result.status());
            data.put("actionStatus", action.status().id());
            data.put("outputVariable", outputVariable);
            Map<String, Object> shown = scalarOutputs(result.outputs());
            if (!shown.isEmpty()) {
                data.put("outputs", shown);
            }
            return StepResult.success(connector.displayName() + " " + actionId
                    + " returned HTTP " + result.status(), data);
        } catch (RunEffectJournal.UnknownEffect e) {
            // RunEffectJournal.UnknownEffect is reported with code UNKNOWN_EFFECT and no status.
            Logger.getLogger("ConnectorActionExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return failure("UNKNOWN_EFFECT", 0, null, e.getMessage());
        } catch (ConnectorException e) {
            Logger.getLogger("ConnectorActionExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // Keeps the connector's code, HTTP status and service code; failure drops a status
            // that is not positive.
            return failure(e.getCode(), e.getStatus(), e.getServiceCode(), e.getMessage());
        } catch (ConnectionResolver.ConnectionException e) {
            Logger.getLogger("ConnectorActionExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return failure(e.getCode(), 0, null, e.getMessage());
        } catch (IllegalArgumentException | ConnectorCatalogException e) {
            Logger.getLogger("ConnectorActionExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            // Argument and catalog errors become plain failures prefixed with the type, without
            // errorCode data.
            return StepResult.failure(TYPE + ": " + e.getMessage());
        } catch (Exception e) {
            // Any other exception shows only its class name to the user; the details go to the
            // log.
            Logger.getLogger("ConnectorActionExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
            return StepResult.failure(TYPE + " failed (" + e.getClass().getSimpleName() + ")");
        }
    }

    /** Scalar, screen-sized outputs safe to show inside the automation view. */
    static Map<String, Object> scalarOutputs(Map<String, Object> outputs) {
        // Keeps entries in output order; for example {id:"abc", items:[...], count:3} gives
        // {id:"abc", count:3}.
        Map<String, Object> shown = new LinkedHashMap<>();
        if (outputs == null) {
            return shown;
        }
        for (Map.Entry<String, Object> entry : outputs.entrySet()) {
            Object value = entry.getValue();
            // Only kept entries count, so skipped lists, maps, nulls or long strings do not use up
            // the limit of 8.
            if (shown.size() >= 8) {
                break;
            }
            if (value instanceof Number || value instanceof Boolean) {
                shown.put(entry.getKey(), value);
            } else if (value instanceof String text && !text.isBlank() && text.length() <= 200) {
                shown.put(entry.getKey(), value);
            }
        }
        return shown;
    }

    private static ConnectorResult resultOf(JSONObject value) {
        // Expects status, data and outputs keys; a missing or non-integer status or missing
        // outputs makes org.json throw, which execute reports through its generic catch.
        return new ConnectorResult(
                value.getInt("status"),
                value.isNull("data") ? null : plain(value.get("data")),
                value.getJSONObject("outputs").toMap());
    }

    private static Object plain(Object value) {
        // Converts JSON containers to Map or List so the result holds plain Java values; scalars
        // pass through.
        return value instanceof JSONObject object
                ? object.toMap()
                : value instanceof JSONArray array ? array.toList() : value;
    }

    /**
     * Runs the action with the saved credential, masking all known secret values. When an official,
     * non-Slack connection answers unauthorized, the credential is invalidated and the call is
     * retried once with a freshly resolved credential.
     */
    private static ConnectorResult call(ConnectionResolver connections, String id,
            ConnectorCatalog.Connector connector, ConnectorCatalog.Action action,
            Map<String, Object> values, ConnectionResolver.Credential first,
            int timeout, boolean official)
            throws Exception {
        ConnectionResolver.Credential current = first;
        // Runs at most twice: attempt 0 and a single retry after an unauthorized answer.
        for (int attempt = 0; ; attempt++) {
            // The secret list is rebuilt on each attempt, so a freshly resolved credential's own
            // secrets are masked too.
            List<String> secrets = new ArrayList<>(connections.knownSecretValues());
            secrets.addAll(current.secretValues());
            // Copy of the current credential whose secret list also holds every known secret of
            // the resolver.
            ConnectionResolver.Credential safe = new ConnectionResolver.Credential(
                    current.headers(), current.allowedBaseUrl(), current.account(), secrets);
            try {
                return ConnectorRunner.run(
                        connector, action, values, safe, Duration.ofSeconds(timeout), official);
            } catch (ConnectorException e) {
                Logger.getLogger("ConnectorActionExecutor").log(Level.WARNING, "Failure: {0}", FailureDiagnostics.describe(e));
                // Errors other than CONNECTOR_UNAUTHORIZED are rethrown without invalidating the
                // credential.
                if (!ConnectorException.UNAUTHORIZED.equals(e.getCode())) {
                    throw e;
                }
                // Every unauthorized answer invalidates the credential, even when no retry
                // follows.
                connections.invalidate(id, current);
                // Retries only for an official connection other than slack on the first attempt; a
                // second unauthorized answer is rethrown.
                if (!official || "slack".equals(connector.id()) || attempt != 0) {
                    throw e;
                }
                current = connections.credentialForAction(id, connector.id(), action.id());
                // A null fresh credential becomes CONNECTION_REAUTHORIZATION_REQUIRED with the
                // unauthorized error as its cause; execute maps it by that code.
                if (current == null) {
                    throw (ConnectionResolver.ConnectionException) FailureDiagnostics.caused(
                            new ConnectionResolver.ConnectionException(
                            "CONNECTION_REAUTHORIZATION_REQUIRED",
                            "The official connection requires authorization"), e);
                }
            }
        }
    }

    private static StepResult failure(String code, int status, String serviceCode, String message) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("errorCode", code);
        // Status 0 stands for no HTTP answer, so the key is left out.
        if (status > 0) {
            data.put("status", status);
        }
        if (serviceCode != null) {
            data.put("serviceCode", serviceCode);
        }
        return StepResult.failure(message, data);
    }

    private static String requireText(Map<String, Object> params, String name) {
        Object value = params.get(name);
        // JSONObject.NULL counts as missing; other values are turned into trimmed text, so a
        // number 42 gives "42".
        String text = value == null || value == JSONObject.NULL ? "" : String.valueOf(value).trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(name + " is required");
        }
        return text;
    }

    private static String optionalText(Map<String, Object> params, String name, String fallback) {
        Object value = params.get(name);
        // An absent value takes the fallback, but a present blank value is an error.
        if (value == null || value == JSONObject.NULL) {
            return fallback;
        }
        String text = String.valueOf(value).trim();
        if (text.isEmpty()) {
            throw new IllegalArgumentException(name + " must not be empty");
        }
        return text;
    }

    private static int timeoutSeconds(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return DEFAULT_TIMEOUT_SECONDS;
        }
        int seconds;
        try {
            // "30" and "30.0" both give 30; "30.5" throws ArithmeticException and "abc"
            // NumberFormatException, both reported as one argument error.
            seconds = new BigDecimal(String.valueOf(value).trim()).intValueExact();
        } catch (ArithmeticException | NumberFormatException e) {
            Logger.getLogger("ConnectorActionExecutor").log(Level.FINE, "Failure: {0}", FailureDiagnostics.describe(e));
            throw (IllegalArgumentException) FailureDiagnostics.caused(new IllegalArgumentException(
                    "timeoutSeconds must be a whole number of seconds"), e);
        }
        // Values such as 0 or 601 are rejected rather than clamped.
        if (seconds < 1 || seconds > MAX_TIMEOUT_SECONDS) {
            throw new IllegalArgumentException(
                    "timeoutSeconds must be between 1 and " + MAX_TIMEOUT_SECONDS);
        }
        return seconds;
    }

    private static Map<String, Object> inputMap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            // Absent input gives an empty mutable map, which actions with no required fields
            // accept.
            return new LinkedHashMap<>();
        }
        if (value instanceof JSONObject json) {
            return json.toMap();
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> input = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // Keys are turned into text, so a key 1 becomes "1".
                input.put(String.valueOf(entry.getKey()), entry.getValue());
            }
            return input;
        }
        // Lists, strings and other values are rejected.
        throw new IllegalArgumentException("input must be an object of action parameters");
    }
}
