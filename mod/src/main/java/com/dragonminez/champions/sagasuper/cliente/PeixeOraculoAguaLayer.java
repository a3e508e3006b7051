/*
 * Adds a GeckoLib layer that redraws the mesh with a translucent water texture, but only for
 * entities whose model key PeixeOraculo.ehPeixe accepts. It does nothing when the system property
 * switch is off. Whether the texture exists in the resource manager is checked once, on the first
 * matching render, and the answer is cached in a static field shared by every instance of the
 * layer.
 */
package com.dragonminez.champions.sagasuper.cliente;

import com.dragonminez.champions.sagasuper.PeixeOraculo;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Desenha a textura translúcida <b>{@code peixe_oraculo_agua.png}</b> por cima da malha do Peixe
 * Oráculo.
 *
 * <p>Sem o arquivo o layer não desenha nada. Kill switch:
 * {@code -Ddragonminez.champions.super.peixeAgua=false}.</p>
 */
public class PeixeOraculoAguaLayer extends GeoRenderLayer<QuestNPCEntity> {

    /**
     * Any value other than a case-insensitive false, including an absent property, leaves the
     * layer on.
     */
    private static final boolean LIGADA = !"false".equalsIgnoreCase(System.getProperty("dragonminez.champions.super.peixeAgua"));
    private static final ResourceLocation AGUA = ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/master/peixe_oraculo_agua.png");
    /**
     * Null means not checked yet; once set, this class never resets it.
     */
    private static Boolean existe;

    public PeixeOraculoAguaLayer(GeoRenderer<QuestNPCEntity> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack stack, QuestNPCEntity animatable, BakedGeoModel model, RenderType type, MultiBufferSource source, VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        if (!LIGADA || !PeixeOraculo.ehPeixe(animatable.getModelKey())) {
            return;
        }
        if (existe == null) {
            existe = Minecraft.m_91087_().m_91098_().m_213713_(AGUA).isPresent();
        }
        if (!existe) {
            return;
        }
        // Unlike the glow layer, this pass keeps the incoming packedLight, so the water is shaded
        // by the world light.
        RenderType aguaTipo = RenderType.m_110470_(AGUA);
        getRenderer().reRender(model, stack, source, animatable, aguaTipo, source.m_6299_(aguaTipo), partialTick, packedLight, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
