/*
 * The module's three jobs and the rules they rest on, run through the real classes against the
 * provider stand-in from stubs/, started in-process on a free port.
 */
package soltenix.connector.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import soltenix.connector.ConnectorException;
import soltenix.connector.ConnectorPoller;
import soltenix.connector.ConnectorRunner;
import soltenix.connector.catalog.ConnectorCatalog;
import soltenix.interfaces.engine.ConnectionResolver;
import soltenix.interfaces.engine.ExecutionContext;
import soltenix.interfaces.engine.RuntimeExecutionControl;
import soltenix.interfaces.model.Operation;
import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;
import soltenix.stubs.ProviderStub;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every test shares one ProviderStub and its in-memory messages, pages and records, so the tests
 * that count items use names no other test writes to, such as the "once" database and the "dups"
 * table.
 */
class ConnectorJobsTest {

    /**
     * TOKEN is both the only token the stub accepts and the one value knownSecretValues reports,
     * so each test can check that it never shows in results.
     */
    private static final String TOKEN = "tok-secret";
    private static final ConnectorCatalog CATALOG = ConnectorCatalog.getDefault();
    private static ProviderStub stub;

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl(id) then builds each URL from that
        // port.
        stub = ProviderStub.start(0, TOKEN);
        for (String id : List.of("slack", "notion", "airtable")) {
            // These system properties stay set for the rest of the JVM, since nothing clears them
            // in stopStub.
            System.setProperty("soltenix.connector." + id + ".baseUrl", stub.baseUrl(id));
        }
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
    }

    /** Saved connections: the tokens are handed out in turn, each invalidation drops one. */
    static final class Connections implements ConnectionResolver, RuntimeExecutionControl {
        /**
         * Returned for every connection id, so one instance is either all official or all team
         * connections.
         */
        final boolean official;
        /**
         * The head of the deque is the current token, and an empty deque makes credentialForAction
         * return null.
         */
        final ArrayDeque<String> tokens;
        /**
         * Counts invalidate calls, so a test can tell how many times a refused credential was
         * dropped.
         */
        int invalidated;

        Connections(boolean official, String... tokens) {
            this.official = official;
            this.tokens = new ArrayDeque<>(Arrays.asList(tokens));
        }

        public boolean isOfficialConnection(String connectionId) {
            return official;
        }

        /**
         * For example, Connections(true, "stale", TOKEN) first hands out "Bearer stale" with
         * secret value "stale", and after one invalidate it hands out "Bearer tok-secret"; the
         * allowed base URL comes from the default catalog and the account is the connection id.
         */
        public Credential credentialForAction(String connectionId, String connectorId, String actionId) {
            return tokens.isEmpty() ? null : new Credential(Map.of("Authorization", "Bearer " + tokens.peek()),
                    CATALOG.connector(connectorId).baseUrl(), connectionId, List.of(tokens.peek()));
        }

        /**
         * Reports TOKEN even while "stale" is being handed out, so masking of TOKEN does not
         * depend on which token is current.
         */
        public List<String> knownSecretValues() {
            return List.of(TOKEN);
        }

        /**
         * Both arguments are ignored: the head token is dropped whichever credential was refused.
         */
        public void invalidate(String connectionId, Credential credential) {
            invalidated++;
            tokens.poll();
        }

        public ConnectionResolver getConnections() {
            return this;
        }

        /**
         * Never throws, so no run in these tests is ever stopped.
         */
        public void checkActive() {
        }
    }

    /**
     * more holds name/value pairs, for example "timeoutSeconds", "601" adds timeoutSeconds =
     * "601"; an odd count makes more[i + 1] run past the end. A HashMap is used because input may
     * be null, which Map.of refuses.
     */
    private static Step step(String connector, String action, Object input, Object... more) {
        Map<String, Object> params = new HashMap<>(Map.of("connection", "c", "connector", connector, "action", action));
        params.put("input", input);
        for (int i = 0; i < more.length; i += 2) {
            params.put((String) more[i], more[i + 1]);
        }
        // Every step built here has id "s1", so two runs of such steps in one context share one
        // journal entry.
        return new Step("s1", new Operation("connector.action", params));
    }

    private static StepResult run(ExecutionContext context, Step step) {
        // A fresh executor for each run, so any state that two runs share must come through the
        // context.
        return new ConnectorActionExecutor().execute(step, context);
    }

    private static StepResult run(Connections connections, Step step) {
        // Each call gets a new ExecutionContext, so its variables and effect journal start empty.
        return run(new ExecutionContext(connections), step);
    }

    private static ConnectorPoller.Result poll(ConnectorCatalog.Connector connector, String trigger,
            Map<String, ?> parameters, Instant since, String cursor) throws ConnectorException {
        // The credential comes from a fresh team connection holding TOKEN, with a ten-second
        // duration.
        return ConnectorPoller.poll(connector, connector.trigger(trigger), parameters, since, cursor, false,
                new Connections(false, TOKEN).credentialForAction("c", connector.id(), trigger), Duration.ofSeconds(10));
    }

    @Test
    void postedSlackMessageShowsUpInThePoll() throws Exception {
        ExecutionContext context = new ExecutionContext(new Connections(false, TOKEN));
        // {{note.text}} is resolved by walking into the note map, so the text sent reads "Deploy
        // done by " followed by TOKEN.
        context.setVariable("note", Map.of("text", "Deploy done"));
        StepResult result = run(context, step("slack", "post_message",
                Map.of("channel", "random", "text", "{{note.text}} by " + TOKEN), "outputVariable", "posted"));
        assertTrue(result.isSuccess(), result.getMessage());
        String ts = (String) ((Map<?, ?>) result.getData().get("outputs")).get("ts");
        // The posted output variable must not contain TOKEN, even though the step's input carried
        // it.
        assertFalse(context.getVariables().get("posted").toString().contains(TOKEN));

        // The stub lists history newest first, and no other test posts to "random", so item 0 is
        // the message just posted.
        ConnectorPoller.Item item = poll(CATALOG.connector("slack"), "new_message", Map.of("channel", "random"), null, null)
                .items().get(0);
        assertEquals(ts, item.id());
        // The summary shows *** where TOKEN stood.
        assertEquals("Deploy done by ***", item.summary());
    }

    @Test
    void officialNotionWriteRunsOncePerStepInARun() {
        // An official connection, so create_page goes through the run's effect journal.
        ExecutionContext context = new ExecutionContext(new Connections(true, TOKEN));
        Step step = step("notion", "create_page", Map.of("parent", Map.of("database_id", "once"), "properties", Map.of()));
        StepResult first = run(context, step);
        // The same context and step id run again, so the expected outcome is the recorded result
        // with no second write.
        StepResult replay = run(context, step);
        assertTrue(first.isSuccess(), first.getMessage());
        assertEquals(first.getData(), replay.getData());
        assertEquals(1, ((List<?>) data(step("notion", "query_database", Map.of("database_id", "once"))).get("results")).size());

        // Id "s2" gives the step its own journal entry; a parent with neither database_id nor
        // page_id makes the stub answer 400 validation_error.
        Step rejected = new Step("s2", step("notion", "create_page", Map.of("parent", Map.of(), "properties", Map.of())).getOperation());
        assertEquals(Map.of("errorCode", ConnectorException.HTTP_ERROR, "status", 400, "serviceCode", "validation_error"),
                run(context, rejected).getData());
        // The failed write began its effect and never finished it, so running the same step again
        // in this context gives UNKNOWN_EFFECT instead of a second request.
        assertEquals("UNKNOWN_EFFECT", run(context, rejected).getData().get("errorCode"));
    }

    /** The response data that a successful step stored in its output variable. */
    private static Map<?, ?> data(Step step) {
        ExecutionContext context = new ExecutionContext(new Connections(false, TOKEN));
        assertTrue(run(context, step).isSuccess());
        // Steps built here have no outputVariable, and the response is read back from the
        // "__connector_result__" variable.
        return (Map<?, ?>) ((Map<?, ?>) context.getVariables().get("__connector_result__")).get("data");
    }

    @Test
    void timeReadsIsoOffsetColonlessAndEpochValues() {
        assertEquals(Instant.parse("2026-07-31T03:17:41Z"), ConnectorPoller.time("2026-07-31T03:17:41Z"));
        assertEquals(Instant.parse("2026-07-31T01:17:41Z"), ConnectorPoller.time("2026-07-31T03:17:41+02:00"));
        // An offset without a colon is accepted: 03:17:41.561 at -05:00 is 08:17:41.561Z.
        assertEquals(Instant.parse("2026-07-31T08:17:41.561Z"), ConnectorPoller.time("2026-07-31T03:17:41.561-0500"));
        assertEquals(Instant.ofEpochSecond(1700000000L), ConnectorPoller.time(1700000000));
        // 1700000000 is read as seconds, while the thirteen-digit 1700000000123L is read as
        // milliseconds.
        assertEquals(Instant.ofEpochMilli(1700000000123L), ConnectorPoller.time(1700000000123L));
        // Text that is not a time gives null rather than an exception.
        assertNull(ConnectorPoller.time("yesterday"));
    }

    @Test
    void argumentAndCatalogErrorsFailTheStep() {
        Connections team = new Connections(false, TOKEN);
        // A blank connector name counts as missing.
        assertEquals("connector.action: connector is required", run(team, step(" ", "post_message", null)).getMessage());
        // "601" as text is read as a number and fails only on the 1 to 600 range.
        assertEquals("connector.action: timeoutSeconds must be between 1 and 600",
                run(team, step("slack", "post_message", null, "timeoutSeconds", "601")).getMessage());
        // 2.5 is refused because the value must be whole seconds.
        assertEquals("connector.action: timeoutSeconds must be a whole number of seconds",
                run(team, step("slack", "post_message", null, "timeoutSeconds", 2.5)).getMessage());
        // An empty list is not an object, so it is refused as input.
        assertEquals("connector.action: input must be an object of action parameters",
                run(team, step("slack", "post_message", List.of())).getMessage());
        // The message lists the catalog's connectors in the order shown.
        assertTrue(run(team, step("jira", "x", null)).getMessage()
                .startsWith("Unknown connector 'jira'; available connectors: [slack, notion, airtable]"));
        assertTrue(run(team, step("slack", "x", null)).getMessage().contains("[post_message, list_messages]"));
    }

    @Test
    void connectionErrorsCarryTheirCodes() {
        Step post = step("slack", "post_message", Map.of("channel", "general", "text", "hi"));
        // A null runtime control means no connections at all.
        assertEquals("CONNECTIONS_UNAVAILABLE", run(new ExecutionContext(null), post).getData().get("errorCode"));
        assertEquals("CONNECTION_DENIED", run(new Connections(true, TOKEN),
                step("notion", "query_database", Map.of("database_id", "d"))).getData().get("errorCode"));
        // No tokens means credentialForAction returns null, which is reported as
        // CONNECTION_NOT_FOUND.
        assertEquals("CONNECTION_NOT_FOUND", run(new Connections(false), post).getData().get("errorCode"));
    }

    @Test
    void unauthorizedRetriesOnlyOfficialNonSlackConnectionsOnce() {
        // The stub refuses "stale" with 401. After one invalidation the official Airtable run
        // succeeds with TOKEN, which shows a single retry.
        Connections airtable = new Connections(true, "stale", TOKEN);
        assertTrue(run(airtable, step("airtable", "list_records", Map.of("baseId", "b", "tableIdOrName", "t"))).isSuccess());
        assertEquals(1, airtable.invalidated);

        Connections slack = new Connections(true, "stale", TOKEN);
        assertEquals(Map.of("errorCode", ConnectorException.UNAUTHORIZED, "status", 401, "serviceCode", "unauthorized"),
                run(slack, step("slack", "list_messages", Map.of("channel", "general"))).getData());
        assertEquals(1, slack.invalidated);

        // After "stale" is dropped the deque is empty, so reauthorization is required instead of a
        // retry.
        assertEquals("CONNECTION_REAUTHORIZATION_REQUIRED", run(new Connections(true, "stale"),
                step("notion", "create_page", Map.of("parent", Map.of("page_id", "p"), "properties", Map.of())))
                .getData().get("errorCode"));
    }

    @Test
    void runnerClassifiesServiceErrorsAndRefusesForeignUrlsAndBadInput() {
        // Slack answers an unknown channel with HTTP 200 and "ok": false; the step reports that as
        // SERVICE_ERROR with status 200.
        assertEquals(Map.of("errorCode", ConnectorException.SERVICE_ERROR, "status", 200, "serviceCode", "channel_not_found"),
                run(new Connections(false, TOKEN), step("slack", "post_message", Map.of("channel", "nowhere", "text", "x")))
                .getData());

        ConnectorCatalog.Connector slack = CATALOG.connector("slack");
        ConnectorException refused = assertThrows(ConnectorException.class, () -> ConnectorRunner.run(slack,
                slack.action("list_messages"), Map.of("channel", "general"),
                new ConnectionResolver.Credential(Map.of(), "https://slack.com/api", "a", List.of()), Duration.ofSeconds(5), false));
        assertEquals(ConnectorException.URL_NOT_ALLOWED, refused.getCode());

        // The three inputs are missing text, text that is not a string, and an undeclared extra
        // parameter.
        for (Map<String, Object> input : List.<Map<String, Object>>of(Map.of("channel", "general"),
                Map.of("channel", "general", "text", 5), Map.of("channel", "general", "text", "x", "extra", 1))) {
            assertEquals(ConnectorException.INVALID_INPUT, assertThrows(ConnectorException.class,
                    () -> ConnectorRunner.validateInput(slack.action("post_message"), input)).getCode());
        }
    }

    @Test
    void pollerRejectsForeignTriggersAndUndeclaredParameters() {
        ConnectorCatalog.Connector slack = CATALOG.connector("slack");
        // A trigger from another connector is refused as INVALID_REQUEST; the null credential and
        // duration do not change that outcome.
        assertEquals(ConnectorException.INVALID_REQUEST, assertThrows(ConnectorException.class, () -> ConnectorPoller.poll(
                slack, CATALOG.connector("airtable").trigger("new_record"), Map.of(), null, null, false, null, null)).getCode());
        // "oldest" is not among new_message's declared parameters.
        assertEquals(ConnectorException.INVALID_INPUT, assertThrows(ConnectorException.class,
                () -> poll(slack, "new_message", Map.of("channel", "general", "oldest", "1"), null, null)).getCode());
    }

    @Test
    void pollerDedupesExcludesPagesAndStopsAtOldItems() throws Exception {
        // Table app/dups receives a, a, b, c (with Skip true) and d, stored in that order.
        for (String name : List.of("a", "a", "b", "c", "d")) {
            Map<String, Object> fields = name.equals("c") ? Map.of("Name", name, "Skip", true) : Map.of("Name", name);
            assertTrue(run(new Connections(false, TOKEN), step("airtable", "create_record",
                    Map.of("baseId", "app", "tableIdOrName", "dups", "fields", fields))).isSuccess());
        }
        // This catalog declares a poll trigger that takes ids from /fields/Name, excludes records
        // whose Skip is true, reads at most two pages and pages by the offset parameter.
        ConnectorCatalog.Connector records = ConnectorCatalog.fromJson("""
                {"connectors": [{"id": "airtable", "displayName": "Records", "baseUrl": "unused", "actions": [
                  {"id": "list", "method": "GET", "path": "/v0/app/dups", "status": "beta", "parameters": [
                    {"name": "pageSize", "type": "number"}, {"name": "offset", "type": "string"}]}],
                 "triggers": [{"id": "by_name", "kind": "poll", "action": "list",
                  "parameters": [{"name": "pageSize", "type": "number"}],
                  "outputs": [{"name": "name", "pointer": "/fields/Name"}], "summary": "Name {{name}}",
                  "poll": {"itemsPath": "/records", "itemIdPath": "/fields/Name", "itemTimePath": "/createdTime",
                   "order": "newest_first", "maxPages": 2, "pagingParam": "offset", "pagingNextPath": "/offset",
                   "exclude": {"pointer": "/fields/Skip", "values": [true]}}}]}]}
                """).connector("airtable");
        // With pageSize 2, page one is [a, a] and page two is [b, c], with offset "4" still left.
        // The duplicate a and the excluded c drop out, which leaves [a, b]. Pages are capped at
        // two while more remain, so the result is truncated.
        ConnectorPoller.Result paged = poll(records, "by_name", Map.of("pageSize", 2), null, "checkpoint");
        assertEquals(List.of("a", "b"), paged.items().stream().map(ConnectorPoller.Item::id).toList());
        // "Name {{name}}" is filled from the name output, which reads /fields/Name.
        assertEquals("Name b", paged.items().get(1).summary());
        assertEquals(2, paged.pages());
        assertTrue(paged.truncated());

        // With since a minute ahead, every createdTime is older, so the poll reads one page,
        // yields no items and is not truncated.
        ConnectorPoller.Result old = poll(records, "by_name", Map.of("pageSize", 2), Instant.now().plusSeconds(60), "checkpoint");
        assertEquals(List.of(), old.items());
        assertEquals(1, old.pages());
        assertFalse(old.truncated());
    }
}
