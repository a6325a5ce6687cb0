/*
 * The outcome of one step: success or failure, a message for the automation view, and data that
 * later steps and the run log can read.
 */
package soltenix.interfaces.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A step's outcome. */
public final class StepResult {

    private final boolean success;
    private final String message;
    private final Map<String, Object> data;

    private StepResult(boolean success, String message, Map<String, Object> data) {
        this.success = success;
        this.message = message;
        this.data = Collections.unmodifiableMap(new LinkedHashMap<>(data == null ? Map.of() : data));
    }

    public static StepResult success(String message, Map<String, Object> data) {
        return new StepResult(true, message, data);
    }

    public static StepResult failure(String message) {
        return new StepResult(false, message, null);
    }

    public static StepResult failure(String message, Map<String, Object> data) {
        return new StepResult(false, message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
