// Stand-in for the game client (Minecraft): plain state, no rendering.
package net.minecraft.client.model.geom;

import java.util.HashMap;
import java.util.Map;

public class EntityModelSet {
	private final Map<ModelLayerLocation, ModelPart> roots = new HashMap<>();

	public ModelPart m_171103_(ModelLayerLocation layer) {
		return roots.computeIfAbsent(layer, l -> new ModelPart());
	}

	public ModelPart bakeLayer(ModelLayerLocation layer) {
		return m_171103_(layer);
	}
}
