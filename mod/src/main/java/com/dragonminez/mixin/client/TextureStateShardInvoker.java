package com.dragonminez.mixin.client;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface TextureStateShardInvoker {
    /**
     * The texture of the shard, empty when it binds none.
     */
    @Invoker("cutoutTexture")
    Optional<ResourceLocation> dmz$cutoutTexture();
}
