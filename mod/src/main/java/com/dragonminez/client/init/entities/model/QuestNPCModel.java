package com.dragonminez.client.init.entities.model;

import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;

import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.model.GeoModel;

/**
 * Model of the quest NPCs: geometry and animations by the NPC's model key (its own model, or its
 * id), the skin by its own texture if set, else by the key.
 */
public class QuestNPCModel extends GeoModel<QuestNPCEntity> {
	@Override
	public ResourceLocation getModelResource(QuestNPCEntity entity) {
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/npc/" + entity.getModelKey() + ".geo.json");
	}

	@Override
	public ResourceLocation getTextureResource(QuestNPCEntity entity) {
		String texture = entity.getNpcTexture();
		String name = texture == null || texture.isEmpty() ? entity.getModelKey() : texture;
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/npc/" + name + ".png");
	}

	@Override
	public ResourceLocation getAnimationResource(QuestNPCEntity entity) {
		return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/npc/" + entity.getModelKey() + ".animation.json");
	}
}
