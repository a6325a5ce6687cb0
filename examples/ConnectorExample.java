/*
 * Plays the part of the automation engine that loads this module, and no more: it holds the saved
 * connections in memory ("team", a regular one, and "official"; their token comes from the setting
 * example.token), makes the run's ExecutionContext and calls the module's real classes.
 *
 *   step <connection> <connector> <action> '<input json>'
 *   poll <connector> <trigger> '<parameters json>' [since-ISO] [cursor]
 *   time <value>
 */
import soltenix.connector.ConnectorException;
import soltenix.connector.ConnectorPoller;
import soltenix.connector.catalog.ConnectorCatalog;
import soltenix.connector.executor.ConnectorActionExecutor;
import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the engine with one shared Connections object, and dispatches on the first
 * argument to one of three commands.
 */
public class ConnectorExample {

    /** The engine's saved connections, held in memory. */
    static final class Connections implements ConnectionResolver {
        /**
         * Read once per Connections object; every credential it returns uses this one value for
         * the bearer header and as its only secret.
         */
        private final String token = System.getProperty("example.token", "");

        @Override
        public boolean isOfficialConnection(String connectionId) {
            // Only the id "official" is reported as official; "team" is a regular connection.
            return "official".equals(connectionId);
        }

        @Override
        public Credential credentialForAction(String connectionId, String connectorId, String actionId)
                throws ConnectionException {
            // Any id other than the two held connections fails with CONNECTION_NOT_FOUND, before
            // the connector is looked up.
            if (!List.of("team", "official").contains(connectionId)) {
                throw new ConnectionException("CONNECTION_NOT_FOUND", "No connection named " + connectionId);
            }
            // The allowed base URL is the connector's current base URL, so a request built from
            // the same connector passes the runner's prefix check; an unknown connector id would
            // fail here on the null lookup.
            return new Credential(Map.of("Authorization", "Bearer " + token),
                    ConnectorCatalog.getDefault().connector(connectorId).baseUrl(), connectionId, List.of(token));
        }

        @Override
        public List<String> knownSecretValues() {
            // Returns the token alone, the same value each credential lists as its secret.
            return List.of(token);
        }

        @Override
        public void invalidate(String connectionId, Credential credential) {
            // Only logs; nothing is dropped, so a later call returns the same token again.
            System.out.println("invalidated the credential of " + connectionId);
        }
    }

    public static void main(String[] args) throws Exception {
        Connections connections = new Connections();
        // The engine-side control that the ExecutionContext is built from; it hands out the
        // in-memory connections.
        RuntimeExecutionControl control = new RuntimeExecutionControl() {
            @Override
            public ConnectionResolver getConnections() {
                return connections;
            }

            // Left empty so the run is never treated as stopped.
            @Override
            public void checkActive() {
            }
        };
        // Arguments are read by position with no checks, so a missing one ends in an
        // ArrayIndexOutOfBoundsException.
        switch (args[0]) {
            case "step" -> {
                ExecutionContext context = new ExecutionContext(control);
                // Builds a one-step "connector.action" operation; the input JSON is turned into
                // plain Map/List values before it reaches the executor.
                Step step = new Step("step-1", new Operation("connector.action", Map.of("connection", args[1],
                        "connector", args[2], "action", args[3], "input", new JSONObject(args[4]).toMap())));
                StepResult result = new ConnectorActionExecutor().execute(step, context);
                System.out.println((result.isSuccess() ? "success: " : "failure: ") + result.getMessage());
                System.out.println("data: " + new JSONObject(result.getData()));
                // Reads the variable whose name the executor reported under "outputVariable"; with
                // no such key the name looked up is the text "null".
                Object variable = context.getVariables().get(String.valueOf(result.getData().get("outputVariable")));
                System.out.println("output variable: " + (variable == null ? null : new JSONObject((Map<?, ?>) variable)));
            }
            case "poll" -> {
                ConnectorCatalog.Connector connector = ConnectorCatalog.getDefault().connector(args[1]);
                try {
                    // Polls without the official flag, always with the "team" credential and a
                    // 30-second timeout; the since time and the cursor are optional trailing
                    // arguments.
                    ConnectorPoller.Result result = ConnectorPoller.poll(connector, connector.trigger(args[2]),
                            new JSONObject(args[3]).toMap(), args.length > 4 ? Instant.parse(args[4]) : null,
                            args.length > 5 ? args[5] : null, false,
                            connections.credentialForAction("team", args[1], args[2]), Duration.ofSeconds(30));
                    System.out.println(result.toJson().toString(2));
                } catch (ConnectorException e) {
                    // Connector failures are printed as code, status and message instead of being
                    // thrown out of main.
                    System.out.println(e.getCode() + " (HTTP " + e.getStatus() + "): " + e.getMessage());
                }
            }
            // Numeric text such as "1700000000" or "-1.5" is passed as a BigDecimal, and anything
            // else as the raw string.
            case "time" -> System.out.println(ConnectorPoller.time(
                    args[1].matches("-?\\d+(\\.\\d+)?") ? new java.math.BigDecimal(args[1]) : args[1]));
            default -> System.out.println("usage: step | poll | time");
        }
    }
}
