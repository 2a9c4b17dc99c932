package io.github.jallatec.memento.server;

import java.util.Objects;

/** Whether an action may run for this viewer on this operation — and a reason when it may not.
 *
 *  <p>This is what lets a client hide a button instead of offering one it knows will fail. The
 *  reason travels with it so the button can say *why* it is hidden. */
public record ActionAvailability(OperationAction action, boolean allowed, ActionRefusal refusal,
                                 String subject) {

    /**
     * An empty subject is the "nothing to name" value; null is rejected, so callers never have to
     * null-check it.
     */
    public ActionAvailability {
        Objects.requireNonNull(action, "action");
        Objects.requireNonNull(refusal, "refusal");
        Objects.requireNonNull(subject, "subject");
        // An allowed action with a refusal reason, or a refused one saying nothing, is a record
        // contradicting itself. Both fail loudly.
        if (allowed && refusal != ActionRefusal.NONE) {
            throw new IllegalArgumentException(
                    "an allowed action does not need an excuse: " + refusal);
        }
        if (!allowed && refusal == ActionRefusal.NONE) {
            throw new IllegalArgumentException("a refused action must say why: " + action);
        }
    }

    public static ActionAvailability allowed(OperationAction action) {
        // Always pairs true with NONE and an empty subject, which is the only combination the
        // constructor accepts for an allowed action.
        return new ActionAvailability(action, true, ActionRefusal.NONE, "");
    }

    public static ActionAvailability refused(OperationAction action, ActionRefusal refusal) {
        // Passing NONE here throws, since a refused action must carry a reason.
        return new ActionAvailability(action, false, refusal, "");
    }

    /**
     * The subject is carried as given; only null is rejected.
     */
    public static ActionAvailability refused(OperationAction action, ActionRefusal refusal, String subject) {
        return new ActionAvailability(action, false, refusal, subject);
    }
}
