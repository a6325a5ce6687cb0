/*
 * Resolves the connections saved on the Connections page to the credentials that a connector
 * request carries. The engine hands it in; a connector never sees where the secrets are kept.
 */
package soltenix.interfaces.engine;

import java.util.List;
import java.util.Map;

/** The engine's saved connections. */
public interface ConnectionResolver {

    /** True when the connection is an official one, run under the official connector policy. */
    boolean isOfficialConnection(String connectionId);

    /**
     * The credential for one action, or null when the connection has no saved secret.
     *
     * @throws ConnectionException when the connection cannot be used
     */
    Credential credentialForAction(String connectionId, String connectorId, String actionId)
            throws ConnectionException;

    /** Every secret value the resolver knows, so that none shows in results or messages. */
    List<String> knownSecretValues();

    /** Marks a credential that the provider refused, so that it is not handed out again. */
    void invalidate(String connectionId, Credential credential);

    /**
     * The request headers of a connection, the base URL its requests must start with, the account
     * name, and the secret values to mask.
     */
    record Credential(Map<String, String> headers, String allowedBaseUrl, String account,
            List<String> secretValues) {
    }

    /** A connection that cannot be used, classified by a code. */
    final class ConnectionException extends Exception {

        private final String code;

        public ConnectionException(String code, String message) {
            super(message);
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
