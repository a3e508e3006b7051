/*
 * Resolves the model and texture for a Champions NPC fighter from location strings held by the
 * entity, and uses a bundled robotxv model or texture whenever the entity's string cannot be used.
 */
package com.dragonminez.client.init.entities.model.sagas;

import com.dragonminez.champions.npc.ChampionsNpcFighterEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public final class ChampionsNpcFighterModel extends DBSagaModel<ChampionsNpcFighterEntity> {
    /**
     * The two fallbacks are chosen separately, so a fighter can end up with its own model and the
     * fallback texture, or the reverse.
     */
    private static final ResourceLocation FALLBACK_MODEL = ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/enemies/robotxv.geo.json");
    private static final ResourceLocation FALLBACK_TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/enemies/robotxv.png");

    @Override
    public ResourceLocation getModelResource(ChampionsNpcFighterEntity entity) {
        return existing(entity.getModelLocation(), FALLBACK_MODEL);
    }

    @Override
    public ResourceLocation getTextureResource(ChampionsNpcFighterEntity entity) {
        return existing(entity.getTextureLocation(), FALLBACK_TEXTURE);
    }

    // Uses the fallback when the location is unparsable, contains "..", or has no loaded resource.
    private static ResourceLocation existing(String raw, ResourceLocation fallback) {
        // A null string is treated as empty, and surrounding whitespace is trimmed before parsing.
        ResourceLocation location = ResourceLocation.m_135820_(raw == null ? "" : raw.trim());
        if (location == null || location.m_135815_().contains("..")) {
            return fallback;
        }
        // Only a location whose lookup returns a present result is used.
        return Minecraft.m_91087_().m_91098_().m_213713_(location).isPresent() ? location : fallback;
    }
}
