// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

public class NormalNoise {
	public record NoiseParameters(int f_192851_, List<Double> f_192852_) {
	}
}
