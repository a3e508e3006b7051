/*
 * Builds render types for scene actors, one per texture and per variant: opaque, or translucent
 * and sorted on upload. Both share one shader, looked up lazily from `CenaShaders.ator`. The class
 * extends RenderType only to reach its protected state shards and factory. Results are memoized so
 * a texture always maps to the same instance.
 */
package com.dragonminez.champions.sagarof.cena.cliente;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * RenderTypes dos atores do ROF, um por textura: inteiro (sem transparência) e vidro
 * (translúcido, ordenado no upload), ambos com o shader de ator.
 */
final class TiposRof extends RenderType {

    private TiposRof() {
        // só para herdar os estados protegidos de RenderType; nunca instanciado
        super("dragonminez_rof", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 0,
            false, false, () -> {}, () -> {});
    }

    /**
     * Util's memoize caches one RenderType per texture, so repeated calls for the same texture
     * return the same object.
     */
    private static final Function<ResourceLocation, RenderType> INTEIRO
        = Util.m_143827_(tex -> tipo(tex, false));
    private static final Function<ResourceLocation, RenderType> VIDRO
        = Util.m_143827_(tex -> tipo(tex, true));

    private static RenderType tipo(ResourceLocation tex, boolean vidro) {
        // Only the name, the sort-on-upload flag and the transparency shard differ between the
        // variants; the buffer size is 65536.
        return m_173215_(vidro ? "dragonminez_rof_ator_vidro" : "dragonminez_rof_ator",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 65536, false, vidro,
            RenderType.CompositeState.m_110628_()
                .m_173292_(new RenderStateShard.ShaderStateShard(() -> CenaShaders.ator))
                .m_173290_(new RenderStateShard.TextureStateShard(tex, false, false))
                .m_110685_(vidro ? f_110139_ : f_110134_)
                .m_110663_(f_110113_)
                .m_110661_(f_110110_)
                .m_110691_(false));
    }

    static RenderType ator(ResourceLocation tex, boolean vidro) {
        return (vidro ? VIDRO : INTEIRO).apply(tex);
    }
}
