// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.material;

public enum FogType {
	LAVA,
	WATER,
	POWDER_SNOW,
	NONE
}
