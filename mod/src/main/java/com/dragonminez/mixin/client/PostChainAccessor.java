package com.dragonminez.mixin.client;

import java.util.List;

import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PostChain.class)
public interface PostChainAccessor {
    /**
     * Read-only access to the passes of a post chain, so their shaders get uniforms set.
     */
    @Accessor("passes")
    List<PostPass> dragonminez$getPasses();
}
