// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: the open container of a player.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    /** The client reads the server's inventory directly, so there is nothing to send. */
    public void broadcastChanges() {
    }
}
