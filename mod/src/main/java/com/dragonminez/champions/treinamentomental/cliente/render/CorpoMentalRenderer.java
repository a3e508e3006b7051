package com.dragonminez.champions.treinamentomental.cliente.render;

import com.dragonminez.champions.treinamentomental.comum.entidade.CorpoMentalEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

/**
 * Renderizador do corpo: desenha o visual publicado em {@link #VISUAL}, se houver, e depois o
 * render padrão da entidade.
 */
public class CorpoMentalRenderer extends EntityRenderer<CorpoMentalEntity> {

    /** Desenho opcional publicado pelo registro; o valor devolvido é ignorado. */
    @FunctionalInterface
    public interface Desenho {
        boolean desenhar(CorpoMentalEntity corpo, float yaw, float tick,
                         PoseStack ps, MultiBufferSource buf, int luz);
    }

    /** Enquanto null, só o render padrão é desenhado. */
    public static volatile Desenho VISUAL = null;

    public CorpoMentalRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.f_114477_ = 0.35f;
    }

    @Override
    public void m_7392_(CorpoMentalEntity corpo, float yaw, float tick, PoseStack ps,
                        MultiBufferSource buf, int luz) {
        // The volatile field is copied once, so the call and the null check see the same visual.
        Desenho visual = VISUAL;
        if (visual != null) {
            try {
                // The returned boolean is discarded. Unlike the target renderer, the super call
                // below runs even when the visual says it drew everything.
                visual.desenhar(corpo, yaw, tick, ps, buf, luz);
            } catch (RuntimeException ignorado) {
                // erro no visual não derruba o render
            }
        }
        // This runs in every case: the visual drew, returned false, threw, or was absent.
        super.m_7392_(corpo, yaw, tick, ps, buf, luz);
    }

    @Override
    public ResourceLocation m_5478_(CorpoMentalEntity corpo) { return TextureAtlas.f_118259_; }
}
