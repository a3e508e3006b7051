package com.dragonminez.champions.dragon;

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
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Renders Shenlong. The model, texture and animation are fixed in this class
 * instead of being derived from the entity type.
 */
public final class ShenlongRenderer extends GeoEntityRenderer<DragonWishEntity> {

    public static final ResourceLocation GEO = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "geo/entity/dragon/shenlong_champions.geo.json");
    public static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/dragon/shenlong_champions.png");
    /** The glowing layer of the model. */
    public static final ResourceLocation LIGHT = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "textures/entity/dragon/shenlong_champions_luz.png");
    public static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/dragon/shenlong_champions.animation.json");

    /**
     * Two eye points, each read as x, y, z in model pixels. renderCubesOfBone negates x and
     * divides all three by 16.
     */
    private static final float[][] EYES = ShenlongCinematicTimeline.EYE_POSITIONS;

    /** Number of links of the chain = length of the generic ramp of the bones. */
    public static final int LINKS = ShenlongCinematicTimeline.BONE_EXIT.length;

    /**
     * Caches each bone name's chain position, filled by indexOf. It is never cleared, so a name
     * keeps its first position for the renderer's lifetime.
     */
    private final Map<String, Integer> index = new HashMap<>();

    /** Timeline position in seconds. */
    double seconds;

    /** Per-bone alpha and light; null draws the dragon whole. */
    @Nullable
    Body body;

    /** true -> light pass (color scaled by Body.light); false -> alpha pass (alpha scaled by Body.alpha). */
    boolean lightPass;

    /** Factor of the bone currently being drawn; read by its cubes. */
    private float current = 1f;

    /** Base color with which the chain started. Everything is tinted on TOP of this. */
    private float baseRed = 1f, baseGreen = 1f, baseBlue = 1f, baseAlpha = 1f;

    /** Eye positions transformed by the head's pose. */
    final Vector4f[] eyes = new Vector4f[]{new Vector4f(), new Vector4f()};
    /**
     * Set when the head's cubes are drawn in an alpha pass, and reset at the start of each alpha
     * pass. The eyes array only holds this frame's positions while this is true.
     */
    boolean eyesSeen;

    /**
     * The bone argument is the chain position from indexOf. The result multiplies color or alpha,
     * and a factor at or below 0.004 skips the bone's cubes.
     */
    public interface Body {
        float alpha(int bone);
        float light(int bone);
    }

    /**
     * The model reads the timeline position through owner, so each renderer gets its own Model.
     */
    public ShenlongRenderer(EntityRendererProvider.Context context) {
        super(context, new Model());
        ((Model) getGeoModel()).owner = this;
    }

    /** Builds a renderer from the running client's services. */
    public static ShenlongRenderer create() {
        Minecraft mc = Minecraft.m_91087_();
        return new ShenlongRenderer(new EntityRendererProvider.Context(
                mc.m_91290_(), mc.m_91291_(),
                mc.m_91289_(), mc.f_91063_.f_109055_,
                mc.m_91098_(), mc.m_167973_(), mc.f_91062_));
    }

    /** This dragon is drawn 1.5 times larger than the model. */
    @Override
    public void m_7392_(DragonWishEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource,
                       int packedLight) {
        poseStack.m_85836_();
        poseStack.m_85841_(1.5f, 1.5f, 1.5f);
        // Only the alpha pass clears the flag, so a light pass keeps the eye positions found by
        // the last alpha pass.
        if (!lightPass) eyesSeen = false;
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        // Pops the push above, so the 1.5 scale never leaks into later draws.
        poseStack.m_85849_();
    }

    @Override
    public RenderType getRenderType(DragonWishEntity entity, ResourceLocation texture,
                                    @Nullable MultiBufferSource bufferSource,
                                    float partialTick) {
        return RenderType.m_110458_(texture);
    }

    /**
     * Chain position by name. The generic bones parse their number; the arms, legs
     * and root get fixed positions, everything else counts as the end of the chain.
     */
    private int indexOf(GeoBone bone) {
        return index.computeIfAbsent(bone.getName(), name -> {
            // Only names of three or more characters are parsed: "c12" gives 12, but "c5" is too
            // short and falls through to the head position.
            if (name.length() >= 3 && name.charAt(0) == 'c' && Character.isDigit(name.charAt(1))) {
                // A name like "c1x" fails to parse and falls through to the rules below.
                try { return Integer.parseInt(name.substring(1)); }
                catch (NumberFormatException ignored) { }
            }
            // Arms take position 121 and legs 55.
            if (name.startsWith("braco")) return 11 * 11;
            if (name.startsWith("perna")) return 5 * 11;
            if (name.equals("root")) return 0;
            return LINKS; // the head
        });
    }

    /**
     * Applies the body's per-bone factor to the color (light pass) or the alpha,
     * and scales the head around its pivot while it is being born.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, DragonWishEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource
                                          bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // No body -> no attenuation.
        float mult = body == null ? 1f : (lightPass ? body.light(indexOf(bone)) : body.alpha(indexOf(bone)));
        // The chain color is the ROOT's: each bone would compound on top of the previous
        if (bone.getParent() == null) { baseRed = red; baseGreen = green; baseBlue = blue; baseAlpha = alpha; }
        // The incoming color already carries the parent's factor. For example, a parent at 0.5 and
        // a child at 0.5 would give 0.25 without this reset, but the child gets 0.5.
        red = baseRed; green = baseGreen; blue = baseBlue; alpha = baseAlpha;
        // Cubes of this bone read current, and children overwrite it. Restoring it below puts the
        // parent's factor back once this subtree is done.
        float previous = current;

        current = mult;
        // Only the bone named exactly "cabeca" grows. Its scale applies to its whole subtree
        // around its own pivot.
        float grow = "cabeca".equals(bone.getName()) ? birth(LINKS) : 1f;
        // Only scale while the head is still growing
        if (grow < 1f) {
            // Popped at the end under the same condition, and grow does not change in between.
            poseStack.m_85836_();
            RenderUtils.translateToPivotPoint(poseStack, bone);
            poseStack.m_85841_(grow, grow, grow);
            RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
        }

        // The light pass dims the color and keeps alpha, while the alpha pass fades alpha and
        // keeps the color.
        if (lightPass) {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red * mult, green * mult, blue * mult, alpha);
        } else {
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                    isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha * mult);
        }

        if (grow < 1f) poseStack.m_85849_();
        current = previous;
    }

    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Captured before the visibility check, so the eyes are found even while the head is faded
        // out.
        if (!lightPass && "cabeca".equals(bone.getName())) {
            // The eyes sit on the head: their position falls out of this same pose stack.
            Matrix4f matrix = poseStack.m_85850_().m_252922_();
            for (int i = 0; i < 2; i++) {
                // w = 1 makes this a point, so the pose's translation applies. Each frame stores
                // new vectors, so a reference from an earlier frame keeps its old value.
                eyes[i] = matrix.transform(new Vector4f(-EYES[i][0] / 16f, EYES[i][1] / 16f, EYES[i][2] / 16f, 1f));
            }
            eyesSeen = true;
        }

        // Nearly invisible bones are not drawn at all.
        if (current <= 0.004f) return;

        int link = indexOf(bone);
        // "cabeca" also starts with 'c', but its position is LINKS, so only generic links below
        // LINKS get this growth.
        float grow = link < LINKS && bone.getName().charAt(0) == 'c' ? birth(link) : 1f;
        if (grow >= 1f) {
            super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            return;
        }

        // Thin and tall while the link is being born.
        float thin = 0.3f + 0.7f * grow;
        float stretch = 1f + 0.9f * (1f - grow);
        // Popped right after drawing, so the scale affects only this bone's cubes.
        poseStack.m_85836_();
        RenderUtils.translateToPivotPoint(poseStack, bone);
        poseStack.m_85841_(thin, stretch, thin);
        RenderUtils.translateAwayFromPivotPoint(poseStack, bone);
        super.renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    /**
     * Birth of the link: a smoothstep over half a second from its exit time on the
     * timeline. Without a body everything is fully born.
     */
    private float birth(int link) {
        if (body == null) return 1f;
        // The head is born 0.03 s before the last link's exit time.
        float born = link >= LINKS ? ShenlongCinematicTimeline.BONE_EXIT[LINKS - 1] - 0.03f
                : ShenlongCinematicTimeline.BONE_EXIT[link];
        // Clamped to 0..1 over 0.5 s. For example, 0.125 s after birth gives t = 0.25, which the
        // smoothstep turns into 0.15625.
        float t = (float) Math.max(0, Math.min(1, (seconds - born) / 0.5));
        t = t * t * (3f - 2f * t);
        // The head starts at 30% of its size and grows to full size
        return link >= LINKS ? 0.3f + 0.7f * t : t;
    }

    /** Model with fixed geometry, texture and animation. */
    private static final class Model extends GeoModel<DragonWishEntity> {
        /**
         * Set by the renderer's constructor and read on every frame.
         */
        ShenlongRenderer owner;

        @Override public ResourceLocation getModelResource(DragonWishEntity animatable) { return GEO; }
        @Override public ResourceLocation getTextureResource(DragonWishEntity animatable) { return TEXTURE; }
        @Override public ResourceLocation getAnimationResource(DragonWishEntity animatable) { return ANIMATION; }

        /** The pose is applied by hand to the bones every frame from the owner's timeline. */
        @Override
        public void setCustomAnimations(DragonWishEntity animatable, long instanceId,
                                        AnimationState<DragonWishEntity> state) {
            // The pose comes from the owner's timeline seconds, not from the animation state's
            // time.
            ShenlongPose.apply(getAnimationProcessor(), owner.seconds);
        }
    }
}
