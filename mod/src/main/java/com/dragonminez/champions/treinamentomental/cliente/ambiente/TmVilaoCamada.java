package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.treinamentomental.cliente.cinematica.TmCenaAtiva;
import com.dragonminez.champions.treinamentomental.cliente.render.VilaoMentalRenderer;
import com.dragonminez.champions.treinamentomental.comum.entidade.MenteVilaoEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Camada de render do vilão: desenha o aro com uma nova passada do modelo no {@link TmTipos#aro}, com a
 * cor e a intensidade conforme o estado do vilão (aviso, fúria, transição, deixa e janela aberta).
 */
public final class TmVilaoCamada extends GeoRenderLayer<MenteVilaoEntity> {

    public TmVilaoCamada(final VilaoMentalRenderer renderer) {
        super(renderer);
    }

    /** Verdadeiro quando a cena ativa esconde o vilão. */
    public static boolean dissolvido(Entity vilao) {
        return TmCenaAtiva.esconderVilao(vilao);
    }

    @Override
    public void render(final PoseStack ps, final MenteVilaoEntity vilao,
                       final BakedGeoModel bake, final RenderType tipo,
                       final MultiBufferSource buffer, final VertexConsumer vc,
                       final float parcial, final int luz, final int overlay) {
        if (TmShaders.aro == null || vilao.m_20145_()) {
            return; // sem shader ou vilão invisível: nada a desenhar
        }
        // t is in seconds of entity age. The warning pulse swings fx between 0.55 and 0.9 at 14
        // rad/s.
        final float t = (vilao.f_19797_ + parcial) / 20f;
        int cor = vilao.corMental();
        // A colour of 0 means none was set, so the default lilac is used.
        float[] rgb = cor != 0 ? TmJson.rgb(cor) : new float[] {0.7f, 0.6f, 1f};
        float fx = 0.32f;
        if (vilao.emAviso()) {
            fx = 0.55f + 0.35f * (0.5f + 0.5f * (float) Math.sin(t * 14f));
        }
        if (vilao.furia()) {
            fx = Math.max(fx, 0.6f);
            // Fury shifts the colour toward red: red is raised and clamped to 1, green and blue
            // are lowered.
            rgb = new float[] {Math.min(1f, rgb[0] * 1.2f + 0.15f), rgb[1] * 0.8f, rgb[2] * 0.75f};
        }
        if (vilao.invulneravelNaTransicao()) {
            fx = Math.max(fx, 0.8f);
        }
        // a deixa do golpe reforça o aro
        final float deixa = TmDeixas.aroExtra(vilao);
        if (deixa > 0f) {
            fx = Math.max(fx, 0.35f + deixa);
        }
        // The open window overrides both colour and intensity from the earlier steps, so it has to
        // stay last.
        if (vilao.janelaAberta()) {
            rgb = new float[] {0.8f, 0.97f, 1f};
            fx = 0.95f;
        }
        final RenderType aro = TmTipos.aro(getTextureResource(vilao));
        // Alpha is fx / 2, capped at 1. The base fx of 0.32 gives 0.16 and the open window's 0.95
        // gives 0.475.
        getRenderer().reRender(bake, ps, buffer, vilao, aro, buffer.m_6299_(aro), parcial, luz,
                OverlayTexture.f_118083_, rgb[0], rgb[1], rgb[2], Math.min(1f, fx / 2f));
    }
}
