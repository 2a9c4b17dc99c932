package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.DimensionRef;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * The result of evaluating a restore before anything is written.
 *
 * <p>This exists as a value rather than a side effect of walking the world, so a preview and an
 * execution cannot disagree.
 */
public record RestorePlan(
        UUID operationId,
        RestoreDirection direction,
        DimensionRef dimension,
        List<PlannedChange> entries
) {
    public RestorePlan {
        Objects.requireNonNull(operationId, "operationId");
        Objects.requireNonNull(direction, "direction");
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(entries, "entries");
        // The copy stops later changes to the caller's list from altering the plan. List.copyOf
        // also rejects null entries.
        entries = List.copyOf(entries);
    }

    /** Changes this plan will actually write. */
    public List<PlannedChange> applicable() {
        // Every accessor filters again on each call. Nothing is cached.
        return entries.stream().filter(PlannedChange::willBeApplied).toList();
    }

    /** Changes left untouched, whether for safety or because nothing was needed. */
    public List<PlannedChange> skipped() {
        return entries.stream().filter(entry -> !entry.willBeApplied()).toList();
    }

    /** Skipped changes that indicate something other than {@link ConflictState#SAFE}. */
    public List<PlannedChange> conflicts() {
        // Always a subset of skipped().
        return entries.stream()
                .filter(entry -> !entry.willBeApplied() && entry.state() != ConflictState.SAFE)
                .toList();
    }

    /** Changes that are merges. See {@link PlannedChange#isMerge}. */
    public List<PlannedChange> merges() {
        return entries.stream().filter(PlannedChange::isMerge).toList();
    }

    /** Changes offered as merges. See {@link PlannedChange#isMergeOffer}. */
    public List<PlannedChange> mergeOffers() {
        return entries.stream().filter(PlannedChange::isMergeOffer).toList();
    }

    public Map<ConflictState, Long> conflictSummary() {
        // Counts every entry by state, applied ones included, not only the conflicts. groupingBy
        // throws if an entry's state is null.
        return entries.stream()
                .collect(Collectors.groupingBy(PlannedChange::state, Collectors.counting()));
    }

    public boolean hasWork() {
        return entries.stream().anyMatch(PlannedChange::willBeApplied);
    }

    /** True when no skipped change is a conflict. */
    public boolean isComplete() {
        // True for an empty plan.
        return conflicts().isEmpty();
    }

    /**
     * True when there is at least one conflict and every conflict is another player's later
     * modification.
     */
    public boolean isEntirelyOtherPlayersWork() {
        List<PlannedChange> conflicts = conflicts();
        // False when there are no conflicts, so an empty plan is never treated as buried under
        // other players' work.
        return !conflicts.isEmpty()
                && conflicts.stream().allMatch(entry -> entry.state() == ConflictState.MODIFIED_OTHER);
    }

    public int size() {
        return entries.size();
    }
}
