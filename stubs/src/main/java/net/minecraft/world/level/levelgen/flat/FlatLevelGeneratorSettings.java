// Stand-in for the game (Minecraft): plain state, no rendering.
package net.minecraft.world.level.levelgen.flat;

import java.util.ArrayList;
import java.util.List;

/** The layers of a flat world, bottom up. */
public class FlatLevelGeneratorSettings {
	private final List<FlatLayerInfo> layers;

	public FlatLevelGeneratorSettings(List<FlatLayerInfo> layers) {
		this.layers = new ArrayList<>(layers);
	}

	public List<FlatLayerInfo> m_70401_() {
		return layers;
	}
}
