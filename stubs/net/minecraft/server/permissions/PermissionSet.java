// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionSet: what a player may do.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
