/*
 * Moves item counts into and out of an online player's inventory, finding the player by UUID
 * through a lookup function. The canGive and canTake checks inspect the inventory without changing
 * it, while give and take change it and throw when the player or an item id cannot be resolved.
 * Only stacks with no component data count as room or as holdings, which matches what take is
 * willing to remove. A null UUID or a lookup that returns null both count as offline, so the
 * checks answer false and the moves throw.
 */
package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.api.ItemStackSnapshot;
import io.github.jallatec.memento.restore.ItemLedger;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** An {@link ItemLedger} that moves stacks in a player's reachable inventory. */
public final class InventoryLedger implements ItemLedger {

   /**
    * The lookup returns null for a player who is not online.
    */
   private final Function<UUID, ServerPlayer> players;

   public InventoryLedger(MinecraftServer server) {
      // Binds the lookup to the server's player list.
      this(Objects.requireNonNull(server, "server").getPlayerList()::getPlayer);
   }

   /** Resolves players through an arbitrary lookup. */
   public InventoryLedger(Function<UUID, ServerPlayer> players) {
      this.players = Objects.requireNonNull(players, "players");
   }

   @Override
   public boolean canGive(UUID player, List<ItemStackSnapshot> items) {
      // An empty request always fits, even when the player is offline.
      if (items.isEmpty()) {
         return true;
      }
      Optional<ServerPlayer> found = online(player);
      if (found.isEmpty()) {
         return false;
      }
      Inventory inventory = found.get().getInventory();

      // The room is totalled per item type. The empty slots are shared, so the slots all types
      // need beyond their own partial stacks must fit in them together.
      int empty = (int) inventory.getNonEquipmentItems().stream().filter(ItemStack::isEmpty).count();
      // The number of empty slots that the requested types need together, beyond what their own
      // partial stacks can absorb.
      int emptyNeeded = 0;
      for (Map.Entry<String, Integer> wanted : Items.totals(items).entrySet()) {
         Optional<Item> item = Items.resolve(wanted.getKey());
         if (item.isEmpty()) {
            return false;
         }
         int room = roomFor(inventory, item.get());
         // A type that cannot fit even with every empty slot to itself fails at once.
         if (room < wanted.getValue()) {
            return false;
         }
         int perStack = Math.max(1, item.get().getDefaultMaxStackSize());
         // Room minus the empty slots' share is what partial stacks absorb. With a stack size of
         // 64, 2 empty slots and one stack of 40, room is 128 + 24 = 152 and partialRoom is 24.
         // Asking for 100 leaves 76, which needs ceilDiv(76, 64) = 2 empty slots.
         int partialRoom = room - empty * perStack;
         emptyNeeded += Math.ceilDiv(Math.max(0, wanted.getValue() - partialRoom), perStack);
      }
      return emptyNeeded <= empty;
   }

   @Override
   public boolean canTake(UUID player, List<ItemStackSnapshot> items) {
      if (items.isEmpty()) {
         return true;
      }
      Optional<ServerPlayer> found = online(player);
      if (found.isEmpty()) {
         return false;
      }
      Inventory inventory = found.get().getInventory();

      // Each type is checked against plain stacks only, using totals, so split snapshots of one
      // item are summed before comparison.
      for (Map.Entry<String, Integer> wanted : Items.totals(items).entrySet()) {
         Optional<Item> item = Items.resolve(wanted.getKey());
         if (item.isEmpty() || held(inventory, item.get()) < wanted.getValue()) {
            return false;
         }
      }
      return true;
   }

   @Override
   public void give(UUID player, List<ItemStackSnapshot> items) {
      ServerPlayer target = require(player);
      for (Map.Entry<String, Integer> wanted : Items.totals(items).entrySet()) {
         Item item = Items.resolve(wanted.getKey())
               .orElseThrow(() -> new IllegalStateException("no such item: " + wanted.getKey()));
         // Stacks are capped at the item's default size, so each add call takes at most one
         // stack's worth.
         for (ItemStack stack : Items.toStacks(item, wanted.getValue())) {
            // Drop whatever does not fit.
            if (!target.getInventory().add(stack)) {
               target.drop(stack, false);
            }
         }
      }
      // Pushes the new contents to whatever menu the player has open.
      target.containerMenu.broadcastChanges();
   }

   @Override
   public void take(UUID player, List<ItemStackSnapshot> items) {
      ServerPlayer target = require(player);
      Inventory inventory = target.getInventory();

      for (Map.Entry<String, Integer> wanted : Items.totals(items).entrySet()) {
         Item item = Items.resolve(wanted.getKey())
               .orElseThrow(() -> new IllegalStateException("no such item: " + wanted.getKey()));
         int left = wanted.getValue();

         // The scan covers every container slot and stops as soon as the full amount is taken.
         for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Only plain stacks of the item are taken.
            if (stack.isEmpty() || stack.getItem() != item || !Items.isAccountable(stack)) {
               continue;
            }
            // Takes only what is still owed from this stack. A stack of 10 with 25 left gives 10
            // and leaves 15 to find.
            int taken = Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
            // An emptied stack is replaced with the shared empty stack so the slot reads as empty.
            if (stack.isEmpty()) {
               inventory.setItem(slot, ItemStack.EMPTY);
            }
         }
         // Fewer plain items were found than requested. Stacks already shrunk for this or earlier
         // types stay shrunk.
         if (left > 0) {
            throw new IllegalStateException("the inventory changed while restoring; "
                  + left + " " + wanted.getKey() + " could not be taken");
         }
      }
      inventory.setChanged();
      target.containerMenu.broadcastChanges();
   }

   /**
    * Empty slots count as a full stack; plain partial stacks of the item count their free space.
    * Stacks with component data are ignored.
    */
   private static int roomFor(Inventory inventory, Item item) {
      int perStack = Math.max(1, item.getDefaultMaxStackSize());
      int room = 0;
      for (ItemStack stack : inventory.getNonEquipmentItems()) {
         if (stack.isEmpty()) {
            room += perStack;
         } else if (stack.getItem() == item && Items.isAccountable(stack)) {
            room += Math.max(0, perStack - stack.getCount());
         }
      }
      return room;
   }

   /**
    * Sums every plain stack of the item across all container slots.
    */
   private static int held(Inventory inventory, Item item) {
      int total = 0;
      for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
         ItemStack stack = inventory.getItem(slot);
         if (!stack.isEmpty() && stack.getItem() == item && Items.isAccountable(stack)) {
            total += stack.getCount();
         }
      }
      return total;
   }

   private ServerPlayer require(UUID player) {
      return online(player).orElseThrow(() -> new IllegalStateException("player " + player
            + " is not online, so no items can be moved"));
   }

   private Optional<ServerPlayer> online(UUID player) {
      // Both a null UUID and a lookup miss give an empty result.
      return player == null ? Optional.empty() : Optional.ofNullable(players.apply(player));
   }
}
