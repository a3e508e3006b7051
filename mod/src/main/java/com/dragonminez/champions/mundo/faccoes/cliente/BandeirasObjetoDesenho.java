/*
 * Draws the faction map objects as GeckoLib entities, resolving model, texture and animations from
 * BandeirasVisual by each entity's tipoObj and lado, with an auto-glowing layer on top.
 * renderRecursively tints only the "luzes" bone of type-1 objects. A static client-side mod-bus
 * listener registers this renderer when the entity type exists and always switches on BandeirasFx.
 */
package com.dragonminez.champions.mundo.faccoes.cliente;

import com.dragonminez.champions.mundo.faccoes.BandeirasObjeto;
import com.dragonminez.champions.mundo.nucleo.BandeirasVisual;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Desenha os objetos de mapa de facção com GeckoLib: modelo, textura e animações vêm de
 * BandeirasVisual conforme o tipo do objeto e o lado.
 */
@Mod.EventBusSubscriber(modid = "dragonminez", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BandeirasObjetoDesenho extends GeoEntityRenderer<BandeirasObjeto> {

    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", p);
    }

    public BandeirasObjetoDesenho(EntityRendererProvider.Context ctx) {
        // Each getter reads the entity's current tipoObj and lado on every call, so the resources
        // are chosen per entity rather than fixed at construction.
        super(ctx, new GeoModel<>() {
            @Override public ResourceLocation getModelResource(BandeirasObjeto e) { return rl(BandeirasVisual.geo(e.tipoObj())); }
            @Override public ResourceLocation getTextureResource(BandeirasObjeto e) { return rl(BandeirasVisual.textura(e.tipoObj(), e.lado())); }
            @Override public ResourceLocation getAnimationResource(BandeirasObjeto e) { return rl(BandeirasVisual.animacoes(e.tipoObj())); }
        });
        // Partes emissivas da textura continuam brilhando no escuro.
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
        this.f_114477_ = 0.6f; // raio da sombra
    }

    // Sem rotação de morte: o objeto não tomba ao sumir.
    @Override
    protected float getDeathMaxRotation(BandeirasObjeto e) {
        return 0f;
    }

    // No PONTO, o bone "luzes" é tingido com a cor do dono/captura.
    @Override
    public void renderRecursively(PoseStack ps, BandeirasObjeto e, GeoBone bone, RenderType type,
                                  MultiBufferSource buf, VertexConsumer vc, boolean reRender,
                                  float parcial, int luz, int overlay, float r, float g, float b, float a) {
        if (e.tipoObj() == 1 && "luzes".equals(bone.getName())) {
            // Type 1 is the same one BandeirasFx draws as a point; the returned packed RGB
            // combines owner, capturing side and percentage.
            int c = BandeirasVisual.corLuzesPonto(e.lado(), e.capturando(), e.pct());
            // Multiplies each incoming channel by its byte over 255, so 0xFF8000 keeps red,
            // roughly halves green and zeroes blue; alpha is left unchanged.
            r *= (c >> 16 & 0xFF) / 255f;
            g *= (c >> 8 & 0xFF) / 255f;
            b *= (c & 0xFF) / 255f;
        }
        super.renderRecursively(ps, e, bone, type, buf, vc, reRender, parcial, luz, overlay, r, g, b, a);
    }

    @SubscribeEvent
    public static void renderizadores(EntityRenderersEvent.RegisterRenderers e) {
        // With no entity type available the renderer is skipped, yet the world effects are still
        // switched on; ligar ignores repeat calls.
        if (BandeirasObjeto.tipo() != null) {
            e.registerEntityRenderer(BandeirasObjeto.tipo(), BandeirasObjetoDesenho::new);
        }
        BandeirasFx.ligar();
    }
}
