// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.biome;

public class Biome {
	private final float temperature;
	private final boolean hasPrecipitation;

	public Biome(float temperature, boolean hasPrecipitation) {
		this.temperature = temperature;
		this.hasPrecipitation = hasPrecipitation;
	}

}
