package com.dragonminez.champions.dragon;

import com.dragonminez.champions.dragon.invocacao.InvocacaoPose;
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

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renderer da cinemática (GeckoLib). Aplica por osso os fatores de alpha/luz do {@link Body},
 * o nascimento dos elos e guarda a posição dos olhos no passe de cor.
 */
public final class ShenlongRenderer extends GeoEntityRenderer<DragonWishEntity> {

    public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/dragon/shenlong_champions.geo.json");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/dragon/shenlong_champions.png");
    public static final ResourceLocation LIGHT = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/dragon/shenlong_champions_luz.png");
    public static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/dragon/shenlong_champions.animation.json");
    /**
     * Eye points in head-bone pixels; at most the first two entries are read, and each needs at
     * least three coordinates.
     */
    private static final float[][] EYES = ShenlongCinematicTimeline.EYE_POSITIONS;
    /**
     * Link indices run 0..LINKS-1, and LINKS itself marks the head and any bone that is not a
     * link.
     */
    public static final int LINKS = ShenlongCinematicTimeline.BONE_EXIT.length;

    /**
     * Cache keyed by bone name, so bones that share a name also share an index.
     */
    private final Map<String, Integer> index = new java.util.HashMap<>();
    public double seconds;
    @org.jetbrains.annotations.Nullable
    public Body body;
    public boolean lightPass;
    public boolean v2;
    /**
     * Overwritten for every bone that reaches renderCubesOfBone, even ones skipped as invisible,
     * so it holds the last bone visited.
     */
    public static int ossoAtual;
    /**
     * Shared static buffer, rewritten for each vertex in the v2 path, so it only holds the vertex
     * currently being emitted.
     */
    public static final float[] repouso = new float[3];
    /**
     * NaN means unset, and birth() then follows the scene time in seconds.
     */
    public double nascimentoSegundos = Double.NaN;
    /**
     * The k of the bone now being drawn; renderCubesOfBone reads it to skip nearly invisible
     * bones.
     */
    private float current = 1f;

    // O pai passa aos filhos a cor já multiplicada pelo seu fator, então sem isso o fator se acumularia
    // pela cadeia. Guardo o "base" no root e restauro nos filhos.
    private float baseRed = 1f, baseGreen = 1f, baseBlue = 1f, baseAlpha = 1f;
    public final Vector4f[] eyes = {new Vector4f(), new Vector4f()};
    public boolean eyesSeen;

    public ShenlongRenderer(EntityRendererProvider.Context context) {
        // The model is built before this renderer exists. The owner link must be set before any
        // render, because setCustomAnimations reads owner.v2 and owner.seconds.
        super(context, new Model());
        ((Model) getGeoModel()).owner = this;
    }
    private static final class Model extends GeoModel<DragonWishEntity> {
        ShenlongRenderer owner;
        @Override
        public ResourceLocation getModelResource(DragonWishEntity animatable) {
            return GEO; }

        @Override
        public ResourceLocation getTextureResource(DragonWishEntity animatable) {
            return TEXTURE; }

        @Override
        public ResourceLocation getAnimationResource(DragonWishEntity animatable) {
            return ANIMATION; }

        // a pose vem do tempo da cena guardado no renderer dono, não das animações do GeckoLib
        @Override
        public void setCustomAnimations(DragonWishEntity animatable, long instanceId,
                                        AnimationState<DragonWishEntity> state) {
            if (owner.v2) {
                InvocacaoPose.aplicar(getAnimationProcessor()::getBone, owner.seconds);
            } else {
                ShenlongPose.apply(getAnimationProcessor(), owner.seconds);
            }
        }
    }
    @Override
    public void m_7392_(DragonWishEntity entity, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int packedLight) {
        pose.m_85836_();
        pose.m_85841_(1.5f, 1.5f, 1.5f);
        // guardo os olhos só no passe de cor, se não o do luz sobrescreve
        if (!lightPass) {
            eyesSeen = false;
        }

        super.m_7392_(entity, yaw, partialTick, pose, buffers, packedLight);
        pose.m_85849_();
    }

    @Override
    public RenderType getRenderType(DragonWishEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource buffers, float partialTick) {
        return lightPass ? RenderType.m_110458_(texture) : RenderType.m_110473_(texture);
    }

    private int indexOf(GeoBone bone) {
        // índice do elo por nome do osso, guardado em cache
        return index.computeIfAbsent(bone.getName(), name -> {
            // Example: "c12" gives 12 and "c05" gives 5. "c1a" fails the parse and falls through
            // to the checks below, and "c1" is too short to parse.
            if (name.length() >= 3 && name.charAt(0) == 'c' && Character.isDigit(name.charAt(1))) {
                try {
                    return Integer.parseInt(name.substring(1));
                } catch (NumberFormatException ignore) {}
            }
            if (name.startsWith("braco")) {
                return 121; }
            if (name.startsWith("perna")) {
                return 55; }
            // Any other unmatched name gets LINKS, which birth() treats as the head instance.
            return name.equals("root") ? 0 : LINKS;
        }).intValue();
    }

    @Override
    public void renderRecursively(PoseStack pose, DragonWishEntity animatable, GeoBone bone, RenderType type,
                                  MultiBufferSource buffers, VertexConsumer buffer, boolean reRender, float partialTick,
                                  int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // With no Body every factor is 1. The light pass reads light(), the colour pass reads
        // alpha().
        float k = body == null ? 1f : lightPass ? body.light(indexOf(bone)) : body.alpha(indexOf(bone));
        if (bone.getParent() == null) {
            // o root reseta a base pra cada rodada
            baseRed = red;
            baseGreen = green;
            baseBlue = blue;
            baseAlpha = alpha;
        }

        red = baseRed;
        green = baseGreen;
        blue = baseBlue;
        alpha = baseAlpha;

        // deixo o k deste osso visível em renderCubesOfBone
        float saved = current;
        current = k;
        // a cabeça cresce a partir do seu pivô
        float grow = "cabeca".equals(bone.getName()) ? birth(LINKS) : 1f;

        if (grow < 1f) {
            pose.m_85836_();
            RenderUtils.translateToPivotPoint(pose, bone);
            pose.m_85841_(grow, grow, grow);
            RenderUtils.translateAwayFromPivotPoint(pose, bone);
        }

        // The light pass scales only the colour and keeps alpha. The colour pass scales only
        // alpha.
        if (lightPass) {
            super.renderRecursively(pose, animatable, bone, type, buffers, buffer, reRender,
                    partialTick, packedLight, packedOverlay, red * k, green * k, blue * k, alpha);
        } else {
            super.renderRecursively(pose, animatable, bone, type, buffers, buffer, reRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha * k);
        }
        if (grow < 1f) {
            pose.m_85849_();
        }

        // Restore the caller's k once this subtree is done, so nesting stays consistent.
        current = saved;
    }

    @Override
    public void renderCubesOfBone(PoseStack pose, GeoBone bone, VertexConsumer buffer, int packedLight,
                                  int packedOverlay, float red, float green, float blue, float alpha) {
        // só no passe de cor
        if (!lightPass && "cabeca".equals(bone.getName())) {
            Matrix4f m = pose.m_85850_().m_252922_();
            for (int i = 0; i < 2; i++) {
                // ponto em espaço da cabeça (pixels para blocos, x espelhado) levado pela pose atual
                eyes[i] = m.transform(new Vector4f(
                        -EYES[i][0] / 16f, EYES[i][1] / 16f, EYES[i][2] / 16f, 1f));
            }

            // This is set before the visibility cutoff below, so the eyes are recorded even when
            // the head's k is near zero.
            eyesSeen = true;
        }

        ossoAtual = indexOf(bone);
        // osso praticamente invisível: não desenha os cubos
        if (current <= 0.004f)
            return;

        int i = indexOf(bone);
        // só os elos "c" nascem em sequência
        float g = i < LINKS && bone.getName().charAt(0) == 'c' ? birth(i) : 1f;
        if (g >= 1f) {
            // alongamento da cauda em V2
            float estica = v2 ? esticaCauda(bone) : 1f;

            if (estica > 1.001f) {
                // afina conforme estica, mais nos elos de dígito menor
                float k = Math.min(1f, (estica - 1f) / 0.05f);
                float afina = 1f - 0.45f * k * (1f - Math.min(1f, (bone.getName().charAt(2) - '0') / 9f));
                // pivô na junta do osso, se não o alongamento ia do centro do cubo
                pose.m_85836_();
                RenderUtils.translateToPivotPoint(pose, bone);
                pose.m_85841_(afina, estica, afina);
                RenderUtils.translateAwayFromPivotPoint(pose, bone);
                super.renderCubesOfBone(pose, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
                pose.m_85849_();
                return;
            }

            super.renderCubesOfBone(pose, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);

            return;
        }

        // link em nascimento: fino e esticado, escalado a partir do pivô
        float s = 0.3f + 0.7f * g;
        float stretch = 1f + 0.9f * (1f - g);

        pose.m_85836_();
        RenderUtils.translateToPivotPoint(pose, bone);
        pose.m_85841_(s, stretch, s);
        RenderUtils.translateAwayFromPivotPoint(pose, bone);
        super.renderCubesOfBone(pose, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        pose.m_85849_();
    }

    /** Fator de alongamento dos elos "c0x", pela posição Y do primeiro filho "c". */
    private static float esticaCauda(GeoBone bone) {
        String n = bone.getName();
        // Only the "c0x" links stretch; every other bone returns 1.
        if (n.length() != 3 || n.charAt(0) != 'c' || n.charAt(1) != '0')
            return 1f;

        for (GeoBone filho : bone.getChildBones()) {
            String f = filho.getName();

            if (f.length() == 3 && f.charAt(0) == 'c') {
                // Example: a child at posY 2 gives (8+2)/8 = 1.25. At posY 0 or below the result
                // is clamped to 1, so the link never shrinks.
                return Math.max(1f, (8f + filho.getPosY()) / 8f);
            }
        }

        return 1f;
    }

    @Override
    public void createVerticesOfQuad(GeoQuad quad, Matrix4f poseState, Vector3f normal,
                                     VertexConsumer vertexConsumer, int packedLight, int packedOverlay,
                                     float red, float green, float blue, float alpha) {
        if (!v2) {
            super.createVerticesOfQuad(quad, poseState, normal, vertexConsumer, packedLight, packedOverlay,
                    red, green, blue, alpha);
            return;
        }

        for (GeoVertex vertex : quad.vertices()) {
            Vector3f p = vertex.position();
            repouso[0] = p.x();  repouso[1] = p.y();  repouso[2] = p.z();

            // repouso guarda a posição do vértice antes da pose
            Vector4f w = poseState.transform(new Vector4f(p.x(), p.y(), p.z(), 1f));
            vertexConsumer.m_5954_(w.x(), w.y(), w.z(), red, green, blue, alpha,
                    vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                    normal.x(), normal.y(), normal.z());
        }
    }

    /**
     * Progresso de nascimento do elo (0..1) a partir do seu instante de saída na linha do tempo.
     * A cabeça (índice LINKS ou maior) usa o último instante e parte de 0.3.
     */
    private float birth(int i) {
        if (body == null)
            return 1f;

        // The head starts 0.03 s before the last link leaves.
        float exit = i >= LINKS ? ShenlongCinematicTimeline.BONE_EXIT[LINKS - 1] - 0.03f
                : ShenlongCinematicTimeline.BONE_EXIT[i];
        // se nascimentoSegundos estiver definido, ele substitui o tempo da cena
        double agora = Double.isNaN(nascimentoSegundos) ? seconds : nascimentoSegundos;
        // smoothstep ao longo de 0.5 s
        float x = (float) Math.max(0.0, Math.min(1.0, (agora - exit) / 0.5));
        // Example: 0.25 s after exit, x = 0.5 and smoothstep gives 0.5. Before exit the result is
        // 0, and from 0.5 s after exit it is 1.
        x = x * x * (3f - 2f * x);

        return i >= LINKS ? 0.3f + 0.7f * x : x;
    }

    /** Fatores de alpha e de luz por elo. */
    public interface Body {
        float alpha(int link);

        float light(int link);

    }

    /** Cria um renderer próprio a partir da instância atual do Minecraft. */
    public static ShenlongRenderer create() {
        // Builds a standalone renderer from the running client's shared resources rather than from
        // a registry-supplied context.
        var mc = Minecraft.m_91087_();

        return new ShenlongRenderer(new EntityRendererProvider.Context(
                mc.m_91290_(), mc.m_91291_(), mc.m_91289_(),
                mc.f_91063_.f_109055_, mc.m_91098_(),
                mc.m_167973_(), mc.f_91062_));
    }
}
