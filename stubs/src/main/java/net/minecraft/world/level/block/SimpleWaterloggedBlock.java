// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.block;

public interface SimpleWaterloggedBlock {
}
