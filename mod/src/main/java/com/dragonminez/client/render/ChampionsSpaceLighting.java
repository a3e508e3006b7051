package com.dragonminez.client.render;

import com.dragonminez.champions.cosmos.ChampionsCosmosConfig;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Light on bodies in space: no block or sky light reaches the void, so an entity in the space
 * dimension is lit as if in full sunlight; anywhere else the light is left as it is.
 */
public final class ChampionsSpaceLighting {
	/** Packed full block and sky light. */
	public static final int FULL_BRIGHT = LightTexture.FULL_BRIGHT;

	private ChampionsSpaceLighting() {
	}

	public static int packedLight(Entity entity, int original) {
		return entity != null && inSpace(entity) ? FULL_BRIGHT : original;
	}

	static boolean inSpace(Entity entity) {
		if (entity.m_9236_() == null) {
			return false;
		}
		String space = ChampionsCosmosConfig.get().spaceDimension;
		ResourceLocation key = space == null ? null : ResourceLocation.tryParse(space.trim());
		return key != null && key.equals(entity.m_9236_().m_46472_().m_135782_());
	}
}
