package com.dragonminez.champions.fauna.client;

import com.dragonminez.champions.fauna.FaunaEntity;
import com.dragonminez.champions.fauna.FaunaRegistro;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** Renderer único da fauna (modelo/textura/animação resolvidos por espécie). Aplica a {@code escala}
 *  do indivíduo ao modelo e adiciona a camada de brilho automático.
 *  Também registra todos os renderers das entidades da fauna no evento MOD da CLIENT. */
public class FaunaRenderer extends GeoEntityRenderer<FaunaEntity> {
    /**
     * A single model instance backs every fauna renderer, so its piece, texture and gaze caches
     * span all species and all entity types.
     */
    private static final FaunaModel MODELO = new FaunaModel();

    public FaunaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, MODELO);
        this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
        // raio de sombra inicial; ajustado por indivíduo em scaleModelForRender.
        this.f_114477_ = 0.5F;
    }

    @Override
    public void scaleModelForRender(float largura, float altura, PoseStack ps, FaunaEntity e,
                                    BakedGeoModel modelo, boolean reRender, float partialTick, int luz, int overlay) {
        float s = e.escala();
        // sombra proporcional à largura da espécie × escala, limitada a 3.
        this.f_114477_ = Math.min(3.0F, e.especie().largura * 0.45F * s);
        // Width and height are multiplied by the individual's escala before the base scaling runs.
        super.scaleModelForRender(largura * s, altura * s, ps, e, modelo, reRender, partialTick, luz, overlay);
    }

    /** Registro dos renderers no MOD-bus. */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {}

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers ev) {
            // Registers one renderer per registered fauna entity type. Each one is built with the
            // shared MODELO.
            FaunaRegistro.tipos()
                    .forEach((esp, tipo) -> ev.registerEntityRenderer(tipo.get(), FaunaRenderer::new));
        }
    }
}
