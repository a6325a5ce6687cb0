/*
 * The state of one automation run: its variables, the engine's runtime control, and the journal
 * of the official effects its steps have written.
 */
package soltenix.interfaces.engine;

import java.util.LinkedHashMap;
import java.util.Map;

/** One run's context, made by the engine and handed to each step. */
public final class ExecutionContext {

    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final RuntimeExecutionControl runtimeExecutionControl;
    private final RunEffectJournal effectJournal = new RunEffectJournal();

    /** The control may be null where the runtime offers none. */
    public ExecutionContext(RuntimeExecutionControl runtimeExecutionControl) {
        this.runtimeExecutionControl = runtimeExecutionControl;
    }

    /** The live variable map of the run. */
    public Map<String, Object> getVariables() {
        return variables;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public RuntimeExecutionControl getRuntimeExecutionControl() {
        return runtimeExecutionControl;
    }

    public RunEffectJournal getEffectJournal() {
        return effectJournal;
    }
}
