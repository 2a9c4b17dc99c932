// Stand-in for Minecraft's net.minecraft.core.Direction: the faces the mod names, with their unit steps.
package net.minecraft.core;

public enum Direction {
    UP(0, 1, 0), NORTH(0, 0, -1);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    Direction(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }
}
