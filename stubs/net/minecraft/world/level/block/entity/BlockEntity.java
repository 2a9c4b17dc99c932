// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity: the stand-in's blocks carry none.
package net.minecraft.world.level.block.entity;

public class BlockEntity {
}
