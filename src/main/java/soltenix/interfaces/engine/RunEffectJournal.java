/*
 * Records, for one run, the official effects that its steps began and finished, keyed by step id.
 * OfficialEffects reads it so that a step's official write happens at most once in a run.
 */
package soltenix.interfaces.engine;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The per-run journal of official effects. */
public final class RunEffectJournal {

    /** A step id mapped to null has begun its effect and not finished it. */
    private final Map<String, JSONObject> effects = new HashMap<>();

    /**
     * Begins the step's effect: a copy of its result when it finished before, null when it may
     * run now.
     *
     * @throws UnknownEffect when the effect began before and did not finish
     */
    synchronized JSONObject begin(String stepId) {
        if (!effects.containsKey(stepId)) {
            effects.put(stepId, null);
            return null;
        }
        JSONObject finished = effects.get(stepId);
        if (finished == null) {
            throw new UnknownEffect(stepId);
        }
        return new JSONObject(finished.toString());
    }

    synchronized void finish(String stepId, JSONObject result) {
        effects.put(stepId, new JSONObject(result.toString()));
    }

    /** A step whose effect began and did not finish: nobody knows whether the provider applied it. */
    public static final class UnknownEffect extends RuntimeException {

        public UnknownEffect(String stepId) {
            super("The effect of step " + stepId + " is unknown: it began in this run and did not finish");
        }
    }
}
