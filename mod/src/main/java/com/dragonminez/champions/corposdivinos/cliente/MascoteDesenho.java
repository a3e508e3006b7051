/*
 * Draws the two mascot entities with GeckoLib, whose nested model resolves every file per entity:
 * the name part comes from bubbles() ("bubbles" when true, "gregory" otherwise) and novo() picks
 * between the master "cena" set and the reinos serpent set.
 */
package com.dragonminez.champions.corposdivinos.cliente;

import com.dragonminez.champions.corposdivinos.MascoteKaioEntity;
import com.dragonminez.champions.sagasuper.cliente.ModelosDeCenaBrilho;
import com.dragonminez.champions.sagasuper.cliente.ModelosDeCenaCliente;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Desenho dos mascotes do Kaio (Bubbles e Gregory): modelo de cena novo quando disponivel, senao
 * o modelo de serpente dos reinos.
 */
public class MascoteDesenho extends GeoEntityRenderer<MascoteKaioEntity> {

    /**
     * Every resource path in this file goes through here, so all of them resolve in the
     * "dragonminez" namespace.
     */
    static ResourceLocation rl(String caminho) {
        return ResourceLocation.fromNamespaceAndPath("dragonminez", caminho);
    }

    public static final class Modelo extends GeoModel<MascoteKaioEntity> {

        private static String nome(MascoteKaioEntity e) {
            return e.bubbles() ? "bubbles" : "gregory";
        }

        /** Modelo novo so quando a entidade o pede e o arquivo de cena existe. */
        static boolean novo(MascoteKaioEntity e) {
            // Each getter and setCustomAnimations calls this again, so geometry, texture and
            // animations all switch to the same set together; without the cena geometry file, even
            // an entity that asks for the new model gets the full serpent set.
            return e.modeloNovo() && ModelosDeCenaCliente
                .existe(rl("geo/entity/master/cena_" + nome(e) + ".geo.json"));
        }

        @Override
        public ResourceLocation getModelResource(MascoteKaioEntity e) {
            // For Bubbles with the new model, the path is
            // "geo/entity/master/cena_bubbles.geo.json"; otherwise it is
            // "geo/entity/reinos/serpente_bubbles.geo.json".
            return novo(e) ? rl("geo/entity/master/cena_" + nome(e) + ".geo.json")
                : rl("geo/entity/reinos/serpente_" + nome(e) + ".geo.json");
        }

        @Override
        public ResourceLocation getTextureResource(MascoteKaioEntity e) {
            return novo(e) ? rl("textures/entity/master/cena_" + nome(e) + ".png")
                : rl("textures/entity/reinos/serpente_" + nome(e) + ".png");
        }

        @Override
        public ResourceLocation getAnimationResource(MascoteKaioEntity e) {
            // The old-set animation file is named "<name>_entidade", not "serpente_<name>"; the
            // serpent file is tried only as a fallback below.
            return novo(e) ? rl("animations/entity/master/cena_" + nome(e) + ".animation.json")
                : rl("animations/entity/reinos/" + nome(e) + "_entidade.animation.json");
        }

        @Override
        public ResourceLocation[] getAnimationResourceFallbacks(MascoteKaioEntity e) {
            // The cena set has no fallback, so an empty array is returned for it.
            return novo(e) ? new ResourceLocation[0]
                : new ResourceLocation[]{
                    rl("animations/entity/reinos/serpente_" + nome(e) + ".animation.json")};
        }

        @Override
        public RenderType getRenderType(MascoteKaioEntity e,
                ResourceLocation tex) {
            return RenderType.m_110458_(tex);
        }

        @Override
        public void setCustomAnimations(MascoteKaioEntity e, long instanceId,
                AnimationState<MascoteKaioEntity> ape) {
            // Only the cena set passes its bone named "head" and the animation state to
            // ModelosDeCenaCliente.olhar; the serpent set gets no custom animation here.
            if (novo(e)) ModelosDeCenaCliente.olhar(getAnimationProcessor().getBone("head"), ape);
        }
    }

    public MascoteDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new Modelo());
        this.f_114477_ = 0.3f; // raio da sombra
        addRenderLayer(new ModelosDeCenaBrilho<>(this)); // camada de brilho
    }
}
