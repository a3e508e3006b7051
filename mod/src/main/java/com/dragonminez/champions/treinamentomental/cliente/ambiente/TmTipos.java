/*
 * Builds the RenderTypes for the villain's aro pass and for the untextured brilhos quads;
 * extending RenderType gives access to its protected builder and state constants. Each type binds
 * its shader through a ShaderStateShard whose supplier reads the TmShaders field at draw time.
 * Because of that, these types pick up the current program whether they were built before or after
 * shader registration.
 */
package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Tipos de {@link RenderType} da malha, ligados aos shaders de {@link TmShaders}.
 */
public final class TmTipos extends RenderType {

    private TmTipos(final String n, final VertexFormat f, final VertexFormat.Mode m,
                    final int bufSize, final boolean aff, final boolean sort,
                    final Runnable antes, final Runnable depois) {
        super(n, f, m, bufSize, aff, sort, antes, depois);
    }

    private static final Map<ResourceLocation, RenderType> AROS = new ConcurrentHashMap<>();
    /**
     * One shard is shared by every aro type, and the lambda defers the field lookup, so a shader
     * recompiled on reload is used without rebuilding the cached types.
     */
    private static final RenderStateShard.ShaderStateShard ARO =
            new RenderStateShard.ShaderStateShard(() -> TmShaders.aro);

    /**
     * Aro: uma nova passada do modelo com a textura dada e o shader {@code tm_aro}; um tipo por textura,
     * guardado em cache.
     */
    public static RenderType aro(final ResourceLocation textura) {
        // computeIfAbsent keeps one RenderType per texture, so repeated calls with the same
        // ResourceLocation return the same instance. The texture shard uses neither blur nor
        // mipmap, and the true flag sorts the quads on upload.
        return AROS.computeIfAbsent(textura, t -> m_173215_("treinamento_mental_aro",
                DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(ARO)
                        .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                        .m_110685_(f_110135_)
                        .m_110687_(f_110115_)
                        .m_110663_(f_110113_)
                        .m_110661_(f_110158_)
                        .m_110671_(f_110153_)
                        .m_110677_(f_110155_)
                        .m_110691_(false)));
    }

    /**
     * Created once, when TmTipos initializes. Unlike aro, it has no texture and does not sort on
     * upload.
     */
    private static final RenderStateShard.ShaderStateShard BRILHO =
            new RenderStateShard.ShaderStateShard(() -> TmShaders.brilho);

    /** Brilhos: quads sem textura, só posição e cor, desenhados com o shader {@code tm_brilho}. */
    public static final RenderType BRILHOS = m_173215_("treinamento_mental_brilhos",
            DefaultVertexFormat.f_85820_, VertexFormat.Mode.QUADS, 4096, false, false,
            RenderType.CompositeState.m_110628_()
                    .m_173292_(BRILHO)
                    .m_110685_(f_110135_)
                    .m_110687_(f_110115_)
                    .m_110663_(f_110113_)
                    .m_110661_(f_110110_)
                    .m_110691_(false));
}
