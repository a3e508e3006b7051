/*
 * Mixin exposes a composite render type's private state, whose texture shard
 * CompositeStateAccessor can then read.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeRenderType.class)
public interface CompositeRenderTypeAccessor {
    @Accessor("state")
    RenderType.CompositeState dmz$state();
}
