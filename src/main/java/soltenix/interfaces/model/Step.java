/*
 * One step of an automation: its id, unique within the automation, and the operation it runs.
 */
package soltenix.interfaces.model;

/** A step of an automation. */
public final class Step {

    private final String id;
    private final Operation operation;

    public Step(String id, Operation operation) {
        this.id = id;
        this.operation = operation;
    }

    public String getId() {
        return id;
    }

    public Operation getOperation() {
        return operation;
    }
}
