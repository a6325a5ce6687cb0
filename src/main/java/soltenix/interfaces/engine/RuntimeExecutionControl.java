/*
 * What the running engine hands to its steps: the saved connections, and a way to learn that the
 * run was stopped.
 */
package soltenix.interfaces.engine;

/** The running engine's controls for one run. */
public interface RuntimeExecutionControl {

    /** The saved connections, or null where this runtime has none. */
    ConnectionResolver getConnections();

    /** Throws an unchecked exception when the run was stopped. */
    void checkActive();
}
