/*
 * Answers MEMENTO permission checks by finding the player among those online and testing their
 * vanilla command permission level: ADMIN needs the game-master level and RESTORE_OTHERS the admin
 * level.
 */
package io.github.jallatec.memento.platform;

import io.github.jallatec.memento.server.MementoPermission;
import io.github.jallatec.memento.server.PermissionSource;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permission;
import net.minecraft.server.permissions.PermissionLevel;

/**
 * The permission levels MEMENTO asks for, mapped onto vanilla command permission levels.
 */
public final class VanillaPermissions implements PermissionSource {

    private static final Permission INSPECT_LEVEL = new Permission.HasCommandLevel(PermissionLevel.GAMEMASTERS);
    private static final Permission RESTORE_OTHERS_LEVEL = new Permission.HasCommandLevel(PermissionLevel.ADMINS);

    private final MinecraftServer server;

    public VanillaPermissions(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    @Override
    public boolean has(UUID player, MementoPermission permission) {
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        // An offline player is refused even the permissions the default branch grants.
        if (online == null) {
            // A player who is not online holds no permissions.
            return false;
        }
        return switch (permission) {
            case ADMIN -> online.permissions().hasPermission(INSPECT_LEVEL);
            case RESTORE_OTHERS -> online.permissions().hasPermission(RESTORE_OTHERS_LEVEL);
            // Every other permission is granted to any online player, so one with no elevated
            // level still gets it.
            default -> true;
        };
    }
}
