// Stand-in for Minecraft's net.minecraft.world.entity.Entity: only named as a supertype and a parameter type.
package net.minecraft.world.entity;

public abstract class Entity {
}
