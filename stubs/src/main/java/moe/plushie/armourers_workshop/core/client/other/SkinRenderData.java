// Stand-in for Armourer's Workshop (not installed here): the skins an entity wears for drawing; no entity has any here.
package moe.plushie.armourers_workshop.core.client.other;

import net.minecraft.world.entity.Entity;

public class SkinRenderData {
	private final SkinOverriddenManager overriddenManager = new SkinOverriddenManager();

	/** The render data of that entity; null here. */
	public static SkinRenderData of(Entity entity) {
		return null;
	}

	public SkinOverriddenManager getOverriddenManager() {
		return overriddenManager;
	}

	public void tick(Entity entity) {
	}
}
