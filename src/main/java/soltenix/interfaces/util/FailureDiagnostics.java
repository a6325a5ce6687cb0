/*
 * Small helpers for reporting failures in logs: a one-line description of an error and its
 * causes, and setting a cause in an expression.
 */
package soltenix.interfaces.util;

/** Failure text for logs. */
public final class FailureDiagnostics {

    private FailureDiagnostics() {
    }

    /** The class name and message of the error, followed by each cause's. */
    public static String describe(Throwable error) {
        StringBuilder text = new StringBuilder();
        for (Throwable current = error; current != null; current = current.getCause()) {
            if (text.length() > 0) {
                text.append("; caused by ");
            }
            text.append(current.getClass().getName()).append(": ").append(current.getMessage());
        }
        return text.toString();
    }

    /** Sets the cause of the error and returns the same error. */
    public static Throwable caused(Throwable error, Throwable cause) {
        error.initCause(cause);
        return error;
    }
}
