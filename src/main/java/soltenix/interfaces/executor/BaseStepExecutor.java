/*
 * The base type of every automation step executor. The engine picks an executor by its operation
 * type identifier and hands each step of that type to execute together with its run's context.
 */
package soltenix.interfaces.executor;

import soltenix.interfaces.model.Step;
import soltenix.interfaces.model.StepResult;

/** Runs the steps of one operation type. */
public abstract class BaseStepExecutor {

    /** The operation type whose steps this executor runs. */
    protected abstract String getOperationTypeIdentifier();

    /** A short text for the step catalog. */
    public abstract String getDescription();

    /**
     * Runs one step; the context is the engine's ExecutionContext for the current run.
     */
    public abstract StepResult execute(Step step, Object context);
}
