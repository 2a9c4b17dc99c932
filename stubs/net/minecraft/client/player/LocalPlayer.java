// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: the client's view of its integrated-server player.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public final ClientPacketListener connection;
    private final ServerPlayer player;

    public LocalPlayer(ClientPacketListener connection) {
        this.connection = connection;
        this.player = connection.serverPlayer();
    }

    public double getX() {
        return player.getX();
    }

    public double getY() {
        return player.getY();
    }

    public Vec3 position() {
        return new Vec3(player.getX(), player.getY(), player.getZ());
    }

    public BlockPos blockPosition() {
        return player.blockPosition();
    }

    /** Standing with its feet on the top of a solid block. */
    public boolean onGround() {
        return getY() == Math.floor(getY()) && !player.level().getBlockState(blockPosition().offset(0, -1, 0)).isAir();
    }

    public ItemStack getMainHandItem() {
        return player.getItemInHand(InteractionHand.MAIN_HAND);
    }

    public Inventory getInventory() {
        return player.getInventory();
    }

    /** The stand-in keeps no view direction: the camera is where the player stands. */
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
    }

    /** Arm swings are only animation; the stand-in draws none. */
    public void swing(InteractionHand hand) {
    }
}
