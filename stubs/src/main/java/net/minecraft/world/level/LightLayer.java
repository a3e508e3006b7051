// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level;

public enum LightLayer {
	SKY,
	BLOCK
}
