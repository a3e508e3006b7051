// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.biome;

public class Biome {
	public Biome(float temperature, boolean hasPrecipitation) {
	}

}
