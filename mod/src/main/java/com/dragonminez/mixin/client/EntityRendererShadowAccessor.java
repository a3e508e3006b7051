/*
 * Accessor for EntityRenderer's shadowRadius field; callers cast a renderer to this interface, as
 * PlayerRendererMixin does to set a player's shadow size on each render.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Leitura/escrita do shadowRadius protegido de EntityRenderer.
 */
@SuppressWarnings("unused")
@Mixin(EntityRenderer.class)
public interface EntityRendererShadowAccessor {
	@Accessor("shadowRadius")
	float dmz$getShadowRadius();

	@Accessor("shadowRadius")
	void dmz$setShadowRadius(float value);
}
