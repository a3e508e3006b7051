/*
 * Adds a GeckoLib render layer that draws the model a second time with a glow mask texture over
 * the normal pass. It asks ModelosDeCenaCliente.brilho for the mask matching the animatable's
 * texture and returns early on null. That covers non-scene textures, the glow switch being off,
 * and a mask file that does not exist.
 */
package com.dragonminez.champions.sagasuper.cliente;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Repinta a máscara de brilho ({@code cena_*_glowmask.png}) por cima da malha, com luz máxima.
 * A máscara é detectada por {@link ModelosDeCenaCliente#brilho(ResourceLocation)}; sem máscara,
 * não desenha nada.
 */
public class ModelosDeCenaBrilho<T extends GeoAnimatable> extends GeoRenderLayer<T> {

    public ModelosDeCenaBrilho(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack stack, T animatable, BakedGeoModel model, RenderType type, MultiBufferSource source, VertexConsumer consumer, float partialTick, int packedLight, int packedOverlay) {
        ResourceLocation location = ModelosDeCenaCliente.brilho(getTextureResource(animatable));
        if (location == null) {
            return;
        }
        // The render type is built from the mask texture, not from the base type passed in.
        RenderType brilhoTipo = RenderType.m_234338_(location);
        // The fixed packed light 0x00F000F0 replaces the incoming packedLight so the mask is drawn
        // at full light, and the four 1.0 colour arguments leave it untinted.
        getRenderer().reRender(model, stack, source, animatable, brilhoTipo, source.m_6299_(brilhoTipo), partialTick, 0x00F000F0, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
