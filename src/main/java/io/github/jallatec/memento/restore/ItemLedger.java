package io.github.jallatec.memento.restore;

import io.github.jallatec.memento.api.ItemStackSnapshot;

import java.util.List;
import java.util.UUID;

/**
 * Checks and performs inventory transfers for a restore that carries a
 * {@linkplain io.github.jallatec.memento.history.ResourceDelta resource delta}.
 */
public interface ItemLedger {

  /** A ledger with no inventory behind it: only empty transfers pass the checks, and give/take throw. */
  ItemLedger NONE = new ItemLedger() {
    @Override
    public boolean canGive(UUID player, List<ItemStackSnapshot> items) {
      // An empty transfer passes, so restores that move no items still go through; any restore
      // that moves items fails this check before give or take is reached.
      return items.isEmpty();
    }

    @Override
    public boolean canTake(UUID player, List<ItemStackSnapshot> items) {
      return items.isEmpty();
    }

    @Override
    public void give(UUID player, List<ItemStackSnapshot> items) {
      // Reaching give or take means the matching can-check was not honoured, and this fails loudly
      // instead of dropping the items.
      throw new IllegalStateException("no item ledger is attached");
    }

    @Override
    public void take(UUID player, List<ItemStackSnapshot> items) {
      throw new IllegalStateException("no item ledger is attached");
    }
  };

  /** Whether {@code player} can absorb all of {@code items} right now. */
  boolean canGive(UUID player, List<ItemStackSnapshot> items);

  /** Whether all of {@code items} can be removed from {@code player}'s inventory. */
  boolean canTake(UUID player, List<ItemStackSnapshot> items);

  /** Adds {@code items}. Precondition: {@link #canGive} returned true. */
  void give(UUID player, List<ItemStackSnapshot> items);

  /** Removes {@code items}. Precondition: {@link #canTake} returned true. */
  void take(UUID player, List<ItemStackSnapshot> items);
}
