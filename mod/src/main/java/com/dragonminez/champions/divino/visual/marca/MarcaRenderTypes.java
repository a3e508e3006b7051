/*
 * Provides one translucent emissive RenderType per mark texture, using the stock shader and a
 * non-blurred texture shard. The type is built on the first lookup, and later lookups with the
 * same texture return that same instance, with no way here to clear it.
 */
package com.dragonminez.champions.divino.visual.marca;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Os {@link RenderType}s das marcas intrínsecas: translúcidos e emissivos, um por textura.
 */
final class MarcaRenderTypes extends RenderType {

    /**
     * The private constructor only passes its arguments through to RenderType, and nothing in this
     * class calls it.
     */
    private MarcaRenderTypes(String nome, VertexFormat formato, VertexFormat.Mode modo, int buffer,
                             boolean contornado, boolean classificar,
                             Runnable paraCima, Runnable paraBaixo) {
        super(nome, formato, modo, buffer, contornado, classificar, paraCima, paraBaixo);
    }

    //Memoizado por textura.
    private static final Function<ResourceLocation, RenderType> MARCA = Util.m_143827_(
            textura -> m_173215_("entity_translucent_emissive_divino_marca", DefaultVertexFormat.f_85812_,
                    VertexFormat.Mode.QUADS, 256, true, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_234323_)
                            .m_173290_(new RenderStateShard.TextureStateShard(textura, false, false))
                            .m_110685_(RenderType.f_110139_).m_110661_(RenderType.f_110110_)
                            .m_110687_(RenderType.f_110115_).m_110677_(RenderType.f_110154_)
                            .m_110669_(RenderType.f_110118_)
                            .m_110691_(false)));

    /**
     * This is the only entry point, and it delegates to MARCA, which builds or returns the type
     * for the texture.
     */
    static RenderType marca(ResourceLocation textura) {
        return MARCA.apply(textura);
    }
}
