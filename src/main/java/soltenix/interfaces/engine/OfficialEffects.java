/*
 * Runs an official connection's write at most once per step in a run, through the run's
 * RunEffectJournal: a finished effect is answered from the journal, an unfinished one is unknown.
 */
package soltenix.interfaces.engine;

import soltenix.interfaces.model.Step;

import org.json.JSONObject;

/** At-most-once official writes. */
public final class OfficialEffects {

    private OfficialEffects() {
    }

    /** One provider write whose result is JSON. */
    @FunctionalInterface
    public interface Effect {
        JSONObject run() throws Exception;
    }

    /**
     * Runs the effect unless this step's effect already finished in the run, in which case a copy
     * of the recorded result is returned without running it.
     *
     * @throws RunEffectJournal.UnknownEffect when the step's effect began before and did not finish
     */
    public static JSONObject write(ExecutionContext context, Step step, Effect effect) throws Exception {
        RunEffectJournal journal = context.getEffectJournal();
        JSONObject recorded = journal.begin(step.getId());
        if (recorded != null) {
            return recorded;
        }
        JSONObject result = effect.run();
        journal.finish(step.getId(), result);
        return new JSONObject(result.toString());
    }
}
