// Stand-in for Minecraft's net.minecraft.server.permissions.Permission: only the command-level permission is used.
package net.minecraft.server.permissions;

public interface Permission {
    record HasCommandLevel(PermissionLevel level) implements Permission {
    }
}
