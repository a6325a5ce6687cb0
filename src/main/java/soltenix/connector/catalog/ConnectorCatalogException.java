/*
 * Signals a connector catalog that is missing or cannot be read.
 */
package soltenix.connector.catalog;

/** A missing or malformed connector catalog. */
public final class ConnectorCatalogException extends RuntimeException {

    public ConnectorCatalogException(String message, Throwable cause) {
        super(message, cause);
    }
}
