package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ItemStackSnapshot;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Helpers for turning item stacks into snapshots and back, and for counting them. */
public final class Items {

   private Items() {
   }

   /**
    * Whether this mod can count a stack in and out of an inventory.
    *
    * <p>A stack carrying data beyond its type — a renamed sword, an enchanted book — is not counted.
    */
   public static boolean isAccountable(ItemStack stack) {
      // An empty stack counts as accountable, so callers that must skip empties check isEmpty
      // themselves.
      return stack.isEmpty() || stack.getComponentsPatch().isEmpty();
   }

   public static String idOf(ItemStack stack) {
      return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
   }

   /** A snapshot of a single stack, or empty when it cannot be accounted for exactly. */
   public static Optional<ItemStackSnapshot> snapshot(ItemStack stack) {
      if (stack.isEmpty() || !isAccountable(stack)) {
         return Optional.empty();
      }
      return Optional.of(new ItemStackSnapshot(idOf(stack), stack.getCount()));
   }

   public static Optional<Item> resolve(String itemId) {
      final Identifier identifier;
      try {
         identifier = Identifier.parse(itemId);
      } catch (RuntimeException malformed) {
         return Optional.empty();
      }
      return BuiltInRegistries.ITEM.containsKey(identifier)
            ? Optional.of(BuiltInRegistries.ITEM.getValue(identifier))
            : Optional.empty();
   }

   /** A count split into stacks no larger than the item allows. */
   public static List<ItemStack> toStacks(Item item, int count) {
      // Math.max keeps the step positive so the loop always ends.
      int perStack = Math.max(1, item.getDefaultMaxStackSize());
      List<ItemStack> stacks = new ArrayList<>();
      // With a max of 64, a count of 100 gives stacks of 64 and 36; a count of zero or less gives
      // an empty list.
      for (int left = count; left > 0; left -= perStack) {
         stacks.add(new ItemStack(item, Math.min(perStack, left)));
      }
      return stacks;
   }

   /** Totals per item, regardless of how the items are stacked. */
   public static Map<String, Integer> totals(List<ItemStackSnapshot> items) {
      Map<String, Integer> totals = new LinkedHashMap<>();
      for (ItemStackSnapshot item : items) {
         // Duplicate ids add up: stone 10 and stone 5 give stone 15, kept in first-seen order.
         totals.merge(item.itemId(), item.count(), Integer::sum);
      }
      return totals;
   }
}
