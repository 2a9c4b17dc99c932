package io.github.jallatec.memento.preview;

import io.github.jallatec.memento.api.BoundingBox;
import io.github.jallatec.memento.config.PreviewConfig;
import io.github.jallatec.memento.restore.ConflictState;
import io.github.jallatec.memento.restore.PlannedChange;
import io.github.jallatec.memento.restore.RestorePlan;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds an immutable {@link PreviewSnapshot} from a {@link RestorePlan}.
 *
 * <p>Computing a preview does <em>no</em> world reads: the plan already holds the
 * expected-current read of each position and the safety decision made against
 * it, so the builder only decides which entries are shown and how they are
 * labelled.
 */
public final class PreviewBuilder {

  private final PreviewConfig config;

  public PreviewBuilder() {
    this(PreviewConfig.DEFAULT);
  }

  public PreviewBuilder(PreviewConfig config) {
    this.config = Objects.requireNonNull(config, "config");
  }

  public PreviewConfig config() {
    return config;
  }

  public PreviewSnapshot build(RestorePlan plan, String label, PreviewMode mode) {
    return build(plan, label, mode, null);
  }

  public PreviewSnapshot build(
      RestorePlan plan, String label, PreviewMode mode, BoundingBox region) {
    return build(plan, label, mode, region, config.maxPreviewBlocks());
  }

  /**
   * @param region the filter area, required for {@link PreviewMode#REGION} and
   *     ignored otherwise; entries outside it are excluded before the budget is
   *     applied, so a region preview counts only what the player asked to see
   * @param budget the requested block budget, clamped to
   *     {@link PreviewConfig#maxPreviewBlocks()}
   */
  public PreviewSnapshot build(
      RestorePlan plan, String label, PreviewMode mode, BoundingBox region, int budget) {
    Objects.requireNonNull(plan, "plan");
    Objects.requireNonNull(label, "label");
    Objects.requireNonNull(mode, "mode");
    if (mode == PreviewMode.REGION) {
      Objects.requireNonNull(region, "a region preview needs a region");
    }

    // The budget is clamped to [0, maxPreviewBlocks], so a negative budget shows nothing instead
    // of failing, and no caller can go past the configured cap. Example: cap 500 with budget 2000
    // gives 500; budget -3 gives 0.
    int ceiling = Math.max(0, Math.min(budget, config.maxPreviewBlocks()));

    List<PlannedChange> selected = select(plan, mode, region);
    // total counts the filtered selection, not the whole plan, so omitted only refers to what this
    // mode would show.
    int total = selected.size();

    // Conflicts first: when the budget forces a cut, safe blocks are shed,
    // not the warnings.
    List<PreviewBlock> blocks = new ArrayList<>(Math.min(total, ceiling));
    int safe = 0;
    int conflicts = 0;
    int laterOwnChanges = 0;
    for (PlannedChange entry : selected) {
      // Past the ceiling, entries are passed over without being counted, so safe and conflicts
      // describe only the shown blocks; the rest show up only in omitted.
      if (entry.willBeApplied() || blocks.size() >= ceiling) {
        continue;
      }
      // A merge offer is the player's own later change. It counts as a
      // conflict and is also counted separately.
      blocks.add(
          toBlock(entry, entry.isMergeOffer() ? PreviewKind.LATER_OWN_CHANGE : PreviewKind.CONFLICT));
      conflicts++;
      if (entry.isMergeOffer()) {
        laterOwnChanges++;
      }
    }
    // Safe blocks fill only the room the conflicts left. Example: ceiling 10, 4 conflicts and 20
    // safe entries show 4 + 6 blocks, with 14 omitted.
    for (PlannedChange entry : selected) {
      if (!entry.willBeApplied() || blocks.size() >= ceiling) {
        continue;
      }
      blocks.add(toBlock(entry, PreviewKind.SAFE));
      safe++;
    }

    PreviewSummary summary =
        new PreviewSummary(
            safe,
            conflicts,
            laterOwnChanges,
            /* shown */ blocks.size(),
            /* total */ total,
            /* omitted */ total - blocks.size());

    return new PreviewSnapshot(
        plan.operationId(), plan.direction(), plan.dimension(), mode, label, blocks, summary);
  }

  private static List<PlannedChange> select(RestorePlan plan, PreviewMode mode, BoundingBox region) {
    return switch (mode) {
      // BEFORE_AFTER selects exactly the same entries as FULL.
      case FULL, BEFORE_AFTER -> plan.entries();
      case CONFLICTS -> plan.conflicts();
      // build has already rejected a null region for REGION, so contains is never called on null
      // here.
      case REGION -> plan.entries().stream().filter(entry -> region.contains(entry.position())).toList();
    };
  }

  private static PreviewBlock toBlock(PlannedChange entry, PreviewKind kind) {
    return new PreviewBlock(
        entry.position(),
        entry.expectedCurrent(),
        // A position left alone previews what is standing there now
        kind == PreviewKind.SAFE ? entry.target() : entry.expectedCurrent(),
        kind,
        // A position that will be applied is shown as safe; a position left
        // alone keeps the plan's state, which says why it was left alone.
        kind == PreviewKind.SAFE ? ConflictState.SAFE : entry.state(),
        entry.reason());
  }
}
