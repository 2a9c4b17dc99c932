package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ItemStackSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * A tally of what a player carries, meant to be diffed against a later one. Items carrying data beyond
 * their type are tallied but flagged, so a difference involving one of those is not trusted to be a
 * plain gain or loss.
 */
final class InventoryCensus {

   /**
    * Per item id, the summed count of every non-empty stack, flagged stacks included.
    */
   private final Map<String, Integer> counts;
   /**
    * Ids that had at least one stack with data beyond its type; the flag covers the whole id, not
    * one stack.
    */
   private final Set<String> withComponents;

   private InventoryCensus(Map<String, Integer> counts, Set<String> withComponents) {
      this.counts = counts;
      this.withComponents = withComponents;
   }

   static InventoryCensus of(Player player) {
      Inventory inventory = player.getInventory();
      Map<String, Integer> counts = new LinkedHashMap<>();
      Set<String> withComponents = new LinkedHashSet<>();

      for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
         ItemStack stack = inventory.getItem(slot);
         if (stack.isEmpty()) {
            continue;
         }
         String id = Items.idOf(stack);
         counts.merge(id, stack.getCount(), Integer::sum);
         if (!Items.isAccountable(stack)) {
            withComponents.add(id);
         }
      }
      return new InventoryCensus(counts, withComponents);
   }

   /** What differs between this census and an earlier one of the same player. */
   Difference since(InventoryCensus earlier) {
      List<ItemStackSnapshot> lost = new ArrayList<>();
      List<ItemStackSnapshot> gained = new ArrayList<>();
      Set<String> ids = new LinkedHashSet<>(earlier.counts.keySet());
      ids.addAll(counts.keySet());

      // Earlier ids come first, then ids only present now, so the list order is stable.
      for (String id : ids) {
         int before = earlier.counts.getOrDefault(id, 0);
         int now = counts.getOrDefault(id, 0);
         // Unchanged ids are skipped before the flag check, so a flagged id whose count did not
         // move does not spoil the result.
         if (before == now) {
            continue;
         }
         // A single flagged stack taints its id, and any count change on a tainted id discards the
         // whole result, even differences already gathered.
         if (earlier.withComponents.contains(id) || withComponents.contains(id)) {
            return Difference.unaccountable();
         }
         // Counts are net per id: 10 stone before and 7 now gives one lost snapshot of 3 stone.
         if (now < before) {
            lost.add(new ItemStackSnapshot(id, before - now));
         } else {
            gained.add(new ItemStackSnapshot(id, now - before));
         }
      }
      return new Difference(lost, gained, true);
   }

   /**
    * What changed between two of a player's censuses.
    *
    * @param accountable {@code false} when a stack carrying data beyond its type moved, so neither list
    *                    can be trusted to be a plain gain or loss
    */
   record Difference(List<ItemStackSnapshot> lost, List<ItemStackSnapshot> gained, boolean accountable) {

      static Difference unaccountable() {
         return new Difference(List.of(), List.of(), false);
      }
   }
}
