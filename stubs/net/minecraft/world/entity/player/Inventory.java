// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: 36 main slots (0-8 the hotbar), 4 armour, 1 off hand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int MAIN_SIZE = 36;
    public static final int OFF_HAND_SLOT = 40;

    private final ItemStack[] slots = new ItemStack[OFF_HAND_SLOT + 1];
    private int selected;

    public Inventory() {
        clearContent();
    }

    public int getContainerSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        slots[slot] = stack;
    }

    public void clearContent() {
        Arrays.fill(slots, ItemStack.EMPTY);
    }

    /** Tops up matching stacks, then fills empty main slots; false when some of {@code stack} is left over in it. */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            ItemStack held = slots[slot];
            if (!held.isEmpty() && held.getItem() == stack.getItem()) {
                int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    stack.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < MAIN_SIZE && !stack.isEmpty(); slot++) {
            if (slots[slot].isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots[slot] = new ItemStack(stack.getItem(), moved);
                stack.shrink(moved);
            }
        }
        return stack.isEmpty();
    }

    /** The client reads this inventory directly, so there is nothing to push. */
    public void setChanged() {
    }

    public List<ItemStack> getNonEquipmentItems() {
        return Arrays.asList(slots).subList(0, MAIN_SIZE);
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        selected = slot;
    }
}
