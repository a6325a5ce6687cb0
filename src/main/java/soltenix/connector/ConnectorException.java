/*
 * Signals a failed connector operation with three classifiers beside the message: a code string
 * (normally one of the constants below), the HTTP status of the failed response, and the
 * provider's own error code. In the poller, failures before any request carry status 0, and an
 * unusable response carries that response's status.
 */
package soltenix.connector;

/**
 * A fully classified connector failure. It could be any failure that soltenix Connectors encountered.
 */
public final class ConnectorException extends Exception {

    /**
     * Code values for getCode; the poller throws INVALID_REQUEST, INVALID_INPUT and
     * INVALID_RESPONSE.
     */
    public static final String INVALID_INPUT = "CONNECTOR_INVALID_INPUT";
    public static final String INVALID_REQUEST = "CONNECTOR_INVALID_REQUEST";
    public static final String URL_NOT_ALLOWED = "CONNECTOR_URL_NOT_ALLOWED";
    public static final String UNAUTHORIZED = "CONNECTOR_UNAUTHORIZED";
    public static final String RATE_LIMITED = "CONNECTOR_RATE_LIMITED";
    public static final String FORBIDDEN = "CONNECTOR_FORBIDDEN";
    public static final String RESPONSE_TOO_LARGE = "CONNECTOR_RESPONSE_TOO_LARGE";
    public static final String REDIRECT_NOT_FOLLOWED = "CONNECTOR_REDIRECT_NOT_FOLLOWED";
    public static final String HTTP_ERROR = "CONNECTOR_HTTP_ERROR";
    public static final String SERVICE_ERROR = "CONNECTOR_SERVICE_ERROR";
    public static final String INVALID_RESPONSE = "CONNECTOR_INVALID_RESPONSE";
    public static final String UNREACHABLE = "CONNECTOR_UNREACHABLE";
    public static final String TIMEOUT = "CONNECTOR_TIMEOUT";
    public static final String INTERRUPTED = "CONNECTOR_INTERRUPTED";

    /**
     * Set once in the constructor; any string is accepted, so it may fall outside the constants
     * above.
     */
    private final String code;
    private final int status;
    private final String serviceCode;

    /**
     * Nothing is validated: status 0 and a null service code are passed when no response exists.
     */
    public ConnectorException(String code, int status, String serviceCode, String message) {
        super(message);
        this.code = code;
        this.status = status;
        this.serviceCode = serviceCode;
    }

    public String getCode() {
        return code;
    }

    /** The HTTP status of the failed response; 0 when there is none. */
    public int getStatus() {
        return status;
    }

    /** The provider's own error code, or null. */
    public String getServiceCode() {
        return serviceCode;
    }
}
