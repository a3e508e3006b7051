package com.dragonminez.champions.esferas.porunga;

import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Render do Porunga: pose vinda do arquivo de animação, casca translúcida
 * enquanto o alpha está abaixo de 1 e uma passada de luz com textura própria.
 * Durante o desenho registra onde ficam os olhos e a palma da mão direita.
 */
public final class PorungaRenderer extends GeoEntityRenderer<DragonWishEntity> {

    public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "geo/entity/dragon/porunga_champions.geo.json");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/dragon/porunga_champions.png");
    public static final ResourceLocation LIGHT = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "textures/entity/dragon/porunga_champions_luz.png");
    public static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("dragonminez",
            "animations/entity/dragon/porunga_cena.animation.json");

    /** Escala uniforme aplicada ao modelo. */
    public static final float SCALE = 2.0F;

    /** Olhos do rosto (coords do modelo). */
    static final float[][] EYES = {{10.502f, 124.440f, -53.768f}, {-10.502f, 124.440f, -53.768f}};
    /** A palma da mão direita (coords do modelo). */
    static final float[] PALMA_D = {+51.000f, -30.000f, -1.000f};
    /** Tipo do osso, conforme o prefixo do nome. */
    public static final int CORPO = 0, BRACO = 1, MAO_D = 2, CABECA = 3;

    /**
     * Empty by default, so apply() resets every bone to its initial snapshot until a pose is set.
     */
    Map<String, float[]> pose = Map.of();
    float lookPitch, lookYaw;
    boolean lightPass;
    float alpha = 1.0F;
    /** Brilho da passada de luz. */
    float light = 0.0F;

    /**
     * Hold the transformed eye positions. They mean something only while eyesSeen is true.
     */
    final Vector4f[] eyes = {new Vector4f(), new Vector4f()};
    boolean eyesSeen, captura;
    /** Posição de repouso do último vértice capturado. */
    static final float[] repouso = new float[3];
    /**
     * Static, so it is shared by every instance. It is set per bone just before that bone's cubes
     * are drawn.
     */
    static int classe;
    /** A palma da mão direita, transformada na pose atual. */
    final Vector4f palmaD = new Vector4f();
    boolean palmaVista;
    /** Cache da classe de cada osso pelo nome. */
    private final Map<String, Integer> classes = new HashMap<>();

    /**
     * owner is set by the renderer's constructor right after super(), and setCustomAnimations
     * reads it without a null check.
     */
    private static final class Model extends GeoModel<DragonWishEntity> {
        /** O render dono deste modelo, de onde vêm a pose e o olhar. */
        PorungaRenderer owner;

        @Override
        public ResourceLocation getModelResource(DragonWishEntity animatable) {
            return GEO;
        }

        @Override
        public ResourceLocation getTextureResource(DragonWishEntity animatable) {
            return TEXTURE;
        }

        @Override
        public ResourceLocation getAnimationResource(DragonWishEntity animatable) {
            return ANIMATION;
        }

        @Override
        public void setCustomAnimations(DragonWishEntity animatable, long instanceId,
                                        AnimationState<DragonWishEntity> state) {
            BakedGeoModel baked = getBakedModel(GEO);
            if (baked == null) {
                return;
            }
            // A pose do arquivo de animação sobre as snapshots iniciais.
            PorungaPose.apply(baked, owner.pose);

            // Olhar aplicado ao osso head, quando existir.
            baked.getBone("head").ifPresent(head -> {
                // The look angles replace the head rotation from the pose instead of adding to it.
                // They go to the bone named head, not to cabeca.
                head.setRotX(owner.lookPitch);
                head.setRotY(owner.lookYaw);
            });
        }
    }

    /**
     * Builds the renderer from the running client's managers, so it may only be called on the
     * client once they exist.
     */
    public static PorungaRenderer create() {
        Minecraft mc = Minecraft.m_91087_();
        return new PorungaRenderer(new EntityRendererProvider.Context(
                mc.m_91290_(), mc.m_91291_(), mc.m_91289_(),
                mc.f_91063_.f_109055_, mc.m_91098_(), mc.m_167973_(),
                mc.f_91062_));
    }

    public PorungaRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model());
        ((Model) getGeoModel()).owner = this;
    }

    /** Aplica a escala do modelo em volta do render padrão. */
    @Override
    public void m_7392_(DragonWishEntity entity, float yaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffers,
                        int packedLight) {
        // The scale is pushed before the default render and popped after it, so it does not reach
        // later draws. 2.0 doubles the model around the entity origin.
        poseStack.m_85836_();
        poseStack.m_85841_(SCALE, SCALE, SCALE);
        // Fora da passada de luz, olhos e palma são medidos de novo a cada quadro.
        if (!lightPass) {
            // In the light pass the flags stay as the normal pass left them, so the normal pass
            // must run first in a frame for the values to be fresh.
            eyesSeen = false;
            palmaVista = false;
        }
        super.m_7392_(entity, yaw, partialTick, poseStack, buffers, packedLight);
        poseStack.m_85849_();
    }

    @Override
    public RenderType getRenderType(DragonWishEntity animatable, ResourceLocation texture,
                                    @Nullable MultiBufferSource buffers, float partialTick) {
        if (lightPass) {
            // The light pass always draws with LIGHT and ignores the texture passed in.
            return RenderType.m_110436_(LIGHT, 0, 0);
        }
        // Com alpha abaixo de 1 a casca vai para o tipo translúcido.
        return alpha < 0.999f ? RenderType.m_110473_(texture) : RenderType.m_110458_(texture);
    }

    @Override
    public Color getRenderColor(DragonWishEntity animatable, float partialTick, int packedLight) {
        if (lightPass) {
            return Color.ofRGBA(light, light, light, 1.0F);
        }
        // Alpha is clamped to [0, 1]. light is passed on unclamped.
        return Color.ofRGBA(1.0F, 1.0F, 1.0F, Math.max(0f, Math.min(1f, alpha)));
    }

    /** Classe do osso pelo prefixo do nome: cabeça, mão direita, braço ou corpo. */
    private int classeDe(String nome) {
        // Results are cached per name. Head prefixes are checked first. A hand part needs both a
        // hand-like prefix and the _d suffix. Examples: mao_d and dedo_1_d give MAO_D, braco_d and
        // mao_e give BRACO, and anything unmatched gives CORPO.
        return classes.computeIfAbsent(nome, name -> {
            if (name.startsWith("cabeca") || name.startsWith("mandibula") || name.startsWith("chifre_")
                    || name.startsWith("orelha_") || name.startsWith("bigode_") || name.startsWith("crista")) {
                return CABECA;
            }
            boolean membro = name.startsWith("braco") || name.startsWith("antebraco") || name.startsWith("mao")
                    || name.startsWith("dedo") || name.startsWith("garra") || name.startsWith("polegar");
            if (membro && name.endsWith("_d") && (name.startsWith("mao") || name.startsWith("dedo")
                    || name.startsWith("garra") || name.startsWith("polegar"))) {
                return MAO_D;
            }
            return membro ? BRACO : CORPO;
        });
    }


    @Override
    public void renderCubesOfBone(PoseStack poseStack,
                                  GeoBone bone,
                                  VertexConsumer buffer, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // Eyes are taken only from the bone named exactly cabeca, and never in the light pass, so
        // that pass cannot overwrite them.
        if (!this.lightPass && "cabeca".equals(bone.getName())) {
            // Os olhos seguem a matriz acumulada do osso da cabeça.
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            for (int i = 0; i < 2; i++) {
                // Model pixels become block units by dividing by 16, with x mirrored: 10.502
                // becomes about -0.656. The matrix already includes SCALE and the bone's pose.
                this.eyes[i] = matrix.transform(new Vector4f(
                        -EYES[i][0] / 16f, EYES[i][1] / 16f, EYES[i][2] / 16f, 1f));
            }
            this.eyesSeen = true;
        }
        if (!this.lightPass && "mao_d".equals(bone.getName())) {
            poseStack.m_85850_().m_252922_().transform(this.palmaD.set(
                    -PALMA_D[0] / 16f, PALMA_D[1] / 16f, PALMA_D[2] / 16f, 1f));
            this.palmaVista = true;
        }
        // Set before super so the per-quad code sees this bone's class.
        classe = classeDe(bone.getName());
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal,
                                     VertexConsumer buffer, int packedLight, int packedOverlay,
                                     float red, float green, float blue, float alpha) {
        if (!this.captura) {
            super.createVerticesOfQuad(quad, poseState, normal, buffer, packedLight, packedOverlay,
                    red, green, blue, alpha);
            return;
        }
        // Na captura, guarda a posição de repouso e grava o vértice já transformado.
        for (GeoVertex vertex : quad.vertices()) {
            Vector3f position = vertex.position();
            repouso[0] = position.x();
            repouso[1] = position.y();
            repouso[2] = position.z();
            Vector4f transformed = poseState.transform(
                    new Vector4f(position.x(), position.y(), position.z(), 1.0f));
            buffer.m_5954_(transformed.x(), transformed.y(), transformed.z(), red, green, blue,
                    alpha, vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                    normal.x(), normal.y(), normal.z());
        }
    }
}
