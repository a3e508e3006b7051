// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
	LAND,
	WATER,
	AIR
}
