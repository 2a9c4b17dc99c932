package io.github.jallatec.memento.restore;

import java.util.List;
import java.util.Objects;

/**
 * The answer {@link RestorePlanner} gives to a restore request: a plan, or a refusal.
 */
public sealed interface RestoreVerdict {

    /** The restore may proceed as described by {@code plan}. */
    record Planned(RestorePlan plan) implements RestoreVerdict {
        public Planned {
            Objects.requireNonNull(plan, "plan");
        }
    }

    /** The restore is refused, with at least one reason. */
    record Refused(List<SafetyIssue> issues) implements RestoreVerdict {
        public Refused {
            Objects.requireNonNull(issues, "issues");
            // A refusal must state a reason. The planner only builds one from a non-empty list,
            // after capping it.
            if (issues.isEmpty()) {
                throw new IllegalArgumentException("a refusal must state at least one reason");
            }
            // Copied, so the reasons cannot change after construction.
            issues = List.copyOf(issues);
        }
    }
}
