// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: an item, a count and an (always empty) components patch.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private int count;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        // Uses the item's fixed limit; the game reads the stack's own max stack size component,
        // which can differ per stack.
        return getItem().getDefaultMaxStackSize();
    }

    public DataComponentPatch getComponentsPatch() {
        return DataComponentPatch.EMPTY;
    }

    /** The item's id; the stand-in carries no game translations for names. */
    public Component getHoverName() {
        return Component.literal(BuiltInRegistries.ITEM.getKey(getItem()).toString());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
