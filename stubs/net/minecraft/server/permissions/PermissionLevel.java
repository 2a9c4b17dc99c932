// Stand-in for Minecraft's net.minecraft.server.permissions.PermissionLevel: the operator levels, 0 to 4 in order.
package net.minecraft.server.permissions;

public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS
}
