package com.dragonminez.champions.divino.visual.peca;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.function.Function;

import net.minecraft.Util;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Tipos de render das peças 3D de luz: translúcida emissiva sem ordenar os quads, e a de soma
 * (aditiva). A classe só serve as fábricas estáticas; o construtor nunca é chamado.
 */
final class PecaRenderTypes extends RenderType {

    private PecaRenderTypes(String nome, VertexFormat formato, VertexFormat.Mode modo, int buffer,
            boolean delineia, boolean translucido, Runnable abrir, Runnable fechar) {
        super(nome, formato, modo, buffer, delineia, translucido, abrir, fechar);
    }

    // Luz emissiva translúcida, uma por textura, sem ordenar os quads no envio.
    private static final Function<ResourceLocation, RenderType> LUZ_NA_ORDEM =
            Util.m_143827_(textura -> {
                RenderType.CompositeState estado = RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(textura, true, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110677_(f_110154_)
                        .m_110691_(false);
                return m_173215_("entity_translucent_emissive_divino_peca_ordem", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS, 256, true, false, estado);
            });

    // Luz somada (aditiva), uma por textura: não escreve profundidade.
    private static final Function<ResourceLocation, RenderType> LUZ_SOMA =
            Util.m_143827_(textura -> {
                RenderType.CompositeState estado = RenderType.CompositeState.m_110628_()
                        .m_173292_(f_234323_)
                        .m_173290_(new RenderStateShard.TextureStateShard(textura, true, false))
                        .m_110685_(f_110135_)
                        .m_110661_(f_110110_)
                        .m_110687_(f_110115_)
                        .m_110677_(f_110154_)
                        .m_110691_(false);
                return m_173215_("entity_translucent_emissive_divino_peca_soma", DefaultVertexFormat.f_85812_,
                        VertexFormat.Mode.QUADS, 256, true, false, estado);
            });

    static RenderType luzNaOrdem(ResourceLocation textura) {
        return LUZ_NA_ORDEM.apply(textura);
    }

    static RenderType luzSoma(ResourceLocation textura) {
        return LUZ_SOMA.apply(textura);
    }
}
