package com.dragonminez.champions.galactic.cinematic.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Quaternionf;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * O renderer de ator da cinemática: um GeoModel genérico (o nome do modelo vem
 * parametrizado) e as instâncias de ator, posicionadas a cada frame pela pose
 * recebida em {@link #desenhar}.
 */
public final class GalacticAtores {

    private GalacticAtores() {}

    /** Uma instância do ator: clipe e tick são dados que o playback seta;
     *  posição e orientação entram por frame no pose matrix. */
    public static final class Ator implements GeoAnimatable {
        final String modelo;
        /** A cápsula (modelo {@code spacepod}) usa o próprio geo/animação e não mexe a cabeça. */
        final boolean capsula;
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
        private RawAnimation clipe;
        private String nomeClipe = "";
        double tick;
        /** Pitch extra da cabeça (radianos), somado ao da animação. */
        public float cabeca;

        Ator(String modelo) {
            this.modelo = modelo;
            this.capsula = modelo.equals("spacepod");
        }

        /** Toca um clipe nomeado; vazio para a animação.
         *  {@code loop} repete o ciclo em vez de segurar o último quadro. */
        public void clipe(String nome, boolean loop) {
            // Calls with the current name are ignored, so playback can set the clip every frame
            // without restarting it.
            if (nome.equals(nomeClipe)) return;
            nomeClipe = nome;
            // An empty name clears the clip, and the controller then returns STOP.
            this.clipe = nome.isEmpty() ? null
                    : loop ? RawAnimation.begin().thenLoop(nome)
                    : RawAnimation.begin().thenPlayAndHold(nome);
            // Reinicia os controladores para o clipe novo tocar desde o início.
            this.cache.getManagerForId(this.hashCode()).getAnimationControllers().values()
                    .forEach(AnimationController::forceAnimationReset);
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar c) {
            // A single controller "cena" with a transition length of 2 plays whatever clip is
            // currently set.
            c.add(new AnimationController<>(this, "cena", 2,
                    s -> this.clipe == null ? PlayState.STOP : s.setAndContinue(this.clipe)));
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
            return this.cache;
        }

        @Override
        public double getTick(Object entity) {
            // Animation time comes from the tick passed to desenhar, not from the game clock.
            return this.tick;
        }
    }

    /** GeoModel genérico: {@code geo/entity/sagas/<modelo>.geo.json} +
     *  {@code animations/entity/sagas/invasao_cena.animation.json} (todos os
     *  clipes num arquivo só) + {@code textures/entity/sagas/<modelo>.png};
     *  a cápsula usa os arquivos do spacepod. */
    private static final class Modelo extends GeoModel<Ator> {
        @Override public ResourceLocation getModelResource(Ator a) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez", a.capsula
                    ? "geo/entity/spacepod.geo.json"
                    : "geo/entity/sagas/" + a.modelo + ".geo.json");
        }

        @Override public ResourceLocation getTextureResource(Ator a) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez", a.capsula
                    ? "textures/entity/spacepod.png"
                    : "textures/entity/sagas/" + a.modelo + ".png");
        }

        @Override public ResourceLocation getAnimationResource(Ator a) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez", a.capsula
                    ? "animations/entity/spacepod.animation.json"
                    : "animations/entity/sagas/invasao_cena.animation.json");
        }

        @Override public void setCustomAnimations(Ator a, long id, AnimationState<Ator> estado) {
            // Soma o pitch extra do ator ao osso da cabeça.
            if (a.cabeca != 0.0F && !a.capsula) {
                CoreGeoBone head = getAnimationProcessor().getBone("head");
                if (head != null) {
                    head.setRotX(head.getRotX() + a.cabeca);
                }
            }
        }
    }

    private static GeoObjectRenderer<Ator> renderer() {
        // One renderer is built on first use and shared by every actor. Modelo picks the files per
        // actor.
        if (renderer == null) renderer = new GeoObjectRenderer<>(new Modelo());
        return renderer;
    }

    private static GeoObjectRenderer<Ator> renderer; // criado sob demanda, no primeiro render

    private static final Map<String, Ator> ATORES = new HashMap<>();

    /** A instância do ator de uma chave, reusada entre frames. */
    public static Ator ator(String chave, String modelo) {
        // The model is used only when the key is first seen. A later call with the same key and
        // another model returns the existing actor unchanged.
        return ATORES.computeIfAbsent(chave, k -> new Ator(modelo));
    }

    /** Esquece todos os atores. */
    public static void limpar() {
        // Dropping the instances discards their animation state, so the next ator call builds each
        // actor anew.
        ATORES.clear();
    }

    /** Desenha um ator na posição {@code pos}, orientado pela base ortonormal
     *  {@code x/y/z} e com a {@code escala} dada. */
    public static void desenhar(PoseStack ps, MultiBufferSource buffers, Ator a,
                                  double[] pos, double[] x, double[] y, double[] z, float escala, double tick) {
        // The tick is stored before rendering so getTick sees this frame's time.
        a.tick = tick;
        // This push is paired with the pop at the end, so later draws keep the caller's pose.
        ps.m_85836_();
        // Posição + base ortonormal direto na matriz de pose.
        ps.m_85837_(pos[0], pos[1], pos[2]);
        // JOML fills this matrix column by column, so x, y and z become its columns.
        // setFromNormalized expects them orthonormal and unscaled; otherwise the rotation comes
        // out wrong.
        Matrix3f m = new Matrix3f(
                (float) x[0], (float) x[1], (float) x[2],
                (float) y[0], (float) y[1], (float) y[2],
                (float) z[0], (float) z[1], (float) z[2]);
        ps.m_252781_(new Quaternionf().setFromNormalized(m));
        ps.m_85841_(escala, escala, escala);
        // This shift follows the scale, so it is in model units. With escala 2 it moves the model
        // by -1 in x and z and by -1.02 in y.
        ps.m_85837_(-0.5, -0.51, -0.5);

        renderer().render(ps, a, buffers, null, null, 15728880);
        ps.m_85849_();
    }

    public static MultiBufferSource.BufferSource buffers() {
        return Minecraft.m_91087_().m_91269_().m_110104_();
    }

}
