// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a profile, a position, an inventory and two hands.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Entity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory();
    public AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    protected Level level;
    private double x;
    private double y;
    private double z;

    protected Player(Level level, GameProfile profile) {
        this.level = level;
        this.profile = profile;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return profile.id();
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.OFF_HAND_SLOT);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.OFF_HAND_SLOT, stack);
    }

    /** Creative players place blocks without using up items. */
    public boolean hasInfiniteMaterials() {
        // Always false in this base; the game reads the player's abilities, so a creative Player
        // counts there, while here only ServerPlayer overrides it.
        return false;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
