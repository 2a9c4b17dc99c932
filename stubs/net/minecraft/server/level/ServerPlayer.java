// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: a player on the server, with game mode, permission level and chat.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final ServerPlayerGameMode gameMode;
    /** Set when the player joins; a player built by hand has none. */
    public ServerGamePacketListenerImpl connection;
    /** Every system message the player was sent, in order. */
    public final List<Component> chat = new ArrayList<>();
    private final MinecraftServer server;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) level;
    }

    public GameType gameMode() {
        return gameMode.getGameModeForPlayer();
    }

    public boolean setGameMode(GameType gameType) {
        return gameMode.changeGameModeForPlayer(gameType);
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return gameMode() == GameType.CREATIVE;
    }

    /** The operator level, 0 (none) to 4. */
    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public PermissionSet permissions() {
        return permission -> permission instanceof Permission.HasCommandLevel(var level)
                && permissionLevel >= level.ordinal();
    }

    public void sendSystemMessage(Component message) {
        chat.add(message);
    }

    /** Leaves the stack lying at the player's feet. */
    public void drop(ItemStack stack, boolean throwRandomly) {
        level.drop(getX(), getY(), getZ(), stack);
    }
}
