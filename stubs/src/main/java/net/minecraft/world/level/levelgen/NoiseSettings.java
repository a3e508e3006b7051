// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen;

public record NoiseSettings(int f_158688_, int f_64508_) {
	public int height() {
		return f_64508_;
	}
}
