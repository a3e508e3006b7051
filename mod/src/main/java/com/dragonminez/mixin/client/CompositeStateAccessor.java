/*
 * Mixin exposes a composite state's private texture shard; chained after
 * CompositeRenderTypeAccessor, it reaches the texture state of a render type.
 */
package com.dragonminez.mixin.client;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface CompositeStateAccessor {
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard dmz$textureState();
}
