/*
 * Builds and caches translucent emissive RenderTypes for the HD body in two kinds. The first uses
 * a shader program supplied by the caller and sets its uniforms through a texturing shard that
 * runs paraCima. The second uses a stock shader for a texture that has already been baked. Both
 * caches are static HashMaps that reuse the first RenderType built for a key, until esquecer
 * clears both maps or soltarAssado drops one baked entry.
 */
package com.dragonminez.champions.divino.visual.marca;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Os {@link RenderType}s do corpo HD: um por textura e entrada de uniforme com o programa próprio,
 * e o da textura assada.
 */
final class CorpoHdRenderTypes extends RenderType {

    /**
     * The private constructor only passes its arguments through to RenderType, and nothing in this
     * class calls it.
     */
    private CorpoHdRenderTypes(String nome, VertexFormat formato, VertexFormat.Mode modo, int buffer,
                               boolean contornado, boolean classificar,
                               Runnable paraCima, Runnable paraBaixo) {
        super(nome, formato, modo, buffer, contornado, classificar, paraCima, paraBaixo);
    }

    /**
     * Keys are the texture, a "#" and the uv, so a texture with uv 3 maps to "<texture>#3". The
     * same texture with different uv values therefore gets separate entries.
     */
    private static final Map<String, RenderType> PROGRAMA = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ASSADO = new HashMap<>();

    /**
     * RenderType cacheado por textura e {@code uv}; o {@code TexturingStateShard} roda {@code paraCima}
     * para acertar os uniformes do programa antes de desenhar.
     */
    static RenderType programa(ResourceLocation textura, int uv, Supplier<ShaderInstance> programa,
                               Runnable paraCima) {
        // The programa supplier and the paraCima callback are captured only on the first call for
        // a key. Later calls with the same texture and uv return the cached type and their
        // callbacks are ignored. The type name and the shard name carry only the uv, not the
        // texture.
        return PROGRAMA.computeIfAbsent(textura + "#" + uv, chave -> m_173215_(
                "entity_translucent_emissive_divino_corpo_hd_" + uv, DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(new RenderStateShard.ShaderStateShard(programa))
                        .m_173290_(new RenderStateShard.TextureStateShard(textura, true, false))
                        .m_110685_(RenderType.f_110139_).m_110661_(RenderType.f_110110_)
                        .m_110687_(RenderType.f_110115_).m_110677_(RenderType.f_110154_)
                        .m_110669_(RenderType.f_110118_)
                        .m_110683_(new RenderStateShard.TexturingStateShard(
                                "divino_corpo_hd_uniformes_" + uv, paraCima, () -> {}))
                        .m_110691_(false)));
    }

    /** RenderType emissivo comum para uma textura já assada, cacheado por textura. */
    static RenderType assado(ResourceLocation textura) {
        // Every baked type shares the same name, but each texture still gets its own cache entry
        // and its own texture shard.
        return ASSADO.computeIfAbsent(textura, chave -> m_173215_(
                "entity_translucent_emissive_divino_corpo_hd_assado", DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS, 256, true, false,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(RenderType.f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(chave, true, false))
                        .m_110685_(RenderType.f_110139_).m_110661_(RenderType.f_110110_)
                        .m_110687_(RenderType.f_110115_).m_110677_(RenderType.f_110154_)
                        .m_110669_(RenderType.f_110118_).m_110691_(false)));
    }

    /**
     * Clearing both maps makes the next programa and assado calls build new types with the
     * callbacks and textures given at that time.
     */
    static void esquecer() {
        PROGRAMA.clear();
        ASSADO.clear();
    }

    /**
     * Removes only the baked entry for one texture, so the next assado call for it builds a fresh
     * type and the other entries stay cached.
     */
    static void soltarAssado(ResourceLocation textura) {
        ASSADO.remove(textura);
    }
}
