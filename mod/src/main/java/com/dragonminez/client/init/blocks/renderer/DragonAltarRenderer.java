/*
 * Draws every dragon altar through one shared GeckoLib object renderer, keeping a separate
 * DragonAltarAnimatable per block entity so animation state stays per altar. Each render call
 * sweeps stale entries, then fetches or creates the altar's animatable and renders it. In that
 * pass preRender sets which ball bones are hidden, and renderRecursively reshapes the ball bones
 * that ManagedDragonPresentation has a pose for. The Glow layer then re-renders the same model
 * with the glowmask texture. During a summoning, ManagedDragonPresentation's poses and glow value
 * replace the idle behaviour.
 */
package com.dragonminez.client.init.blocks.renderer;

import com.dbchampions.core.common.CoreBlocks;
import com.dbchampions.core.common.blockentity.DragonAltarBlockEntity;
import com.dragonminez.champions.dragon.ManagedDragonPresentation;
import com.dragonminez.client.init.blocks.model.DragonAltarModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntityType;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoObjectRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * Renders the dragon altar through a GeckoLib object renderer. A fresh DragonAltarAnimatable per BE is
 * required: the per-controller cache would mix balls of different altars.
 */
public class DragonAltarRenderer implements BlockEntityRenderer<DragonAltarBlockEntity> {

    /**
     * One animatable per entity keeps each altar's controllers apart. Entries whose block entity
     * has been removed or unloaded are dropped on the next render.
     */
    private final Map<DragonAltarBlockEntity, DragonAltarAnimatable> altars = new WeakHashMap<>();
    /**
     * One Geo instance serves every altar; the animatable passed on each call carries the
     * per-altar state.
     */
    private final Geo geo = new Geo();

    public DragonAltarRenderer(BlockEntityRendererProvider.Context ctx) {}

    public static void register() {
        BlockEntityRenderers.m_173590_((BlockEntityType) CoreBlocks.DRAGON_ALTAR_BE.get(), DragonAltarRenderer::new);
    }

    @Override
    public void m_6922_(DragonAltarBlockEntity altar, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffers, int packedLight, int packedOverlay) {
        // The sweep runs on every render call over all tracked altars, not just the one being
        // drawn.
        altars.keySet().removeIf(be -> be.m_58901_());
        // The animatable is built on an altar's first render and reused afterwards, so its
        // controllers and drop flags survive between frames.
        DragonAltarAnimatable animatable = altars.computeIfAbsent(altar, DragonAltarAnimatable::new);
        poseStack.m_85836_();
        poseStack.m_85837_(0.0, -0.51, 0.0);
        geo.render(poseStack, animatable, buffers, null, null, packedLight);
        poseStack.m_85849_();
    }
    @Override public boolean m_5932_(DragonAltarBlockEntity altar) { return true; }
    @Override public int m_142163_() { return 96; }

    private static final class Geo extends GeoObjectRenderer<DragonAltarAnimatable> {

        Geo() {
            super(new DragonAltarModel());
            addRenderLayer(new Glow(this));
        }

        @Override
        public void preRender(PoseStack poseStack, DragonAltarAnimatable animatable, BakedGeoModel model,
                              MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                              float partialTick, int packedLight, int packedOverlay,
                              float red, float green, float blue, float alpha) {
            super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);

            // Layer re-renders get their own offset back onto the block's corner.
            if (isReRender) poseStack.m_252880_(-0.5F, -0.51F, -0.5F);

            // Hidden flags are set only on the main pass. The glow re-render reuses the same baked
            // model, so it keeps those flags and hidden balls get no glow.
            if (!isReRender) {
                for (int star = 1; star <= 7; star++) {
                    boolean visible = animatable.ballVisible(star);
                    model.getBone("esfera_" + star).ifPresent(bone -> bone.setHidden(!visible));
                }
            }
        }

        @Override
        public void renderRecursively(PoseStack poseStack, DragonAltarAnimatable animatable, GeoBone bone,
                                      RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                      boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                      float red, float green, float blue, float alpha) {
            String name = bone.getName();
            // Only names of exactly eight characters starting with esfera_ are checked. The eighth
            // character gives the ball index, so esfera_1 becomes 0. Other bones, and balls with
            // no summoning pose, render normally.
            ManagedDragonPresentation.BallPose pose = name.startsWith("esfera_") && name.length() == 8
                    ? ManagedDragonPresentation.ballPose(animatable.altar().m_58899_(), name.charAt(7) - '1')
                    : null;
            if (pose == null) { super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha); return; }

            // The ball's resting point on the ring around the altar, used as the pivot for the summoning pose.
            double a = (name.charAt(7) - '1') * Math.PI * 2 / 7;
            // The balls sit evenly on a circle of radius 1.35. esfera_1 gives angle 0 and pivot
            // (1.35, 1.1625, 0), and each next ball turns 2π/7 further.
            float cx = (float)(Math.cos(a) * 1.35f);
            float cy = 1.16250f;
            float cz = (float)(Math.sin(a) * 1.35f);

            // Offsetting by the pivot plus the pose offset before the yaw, pitch and scale steps,
            // then back by the pivot alone, makes those steps act around the ball's resting point
            // while the offset shifts it.
            poseStack.m_85836_();
            poseStack.m_252880_(cx + pose.dx(), cy + pose.dy(), cz + pose.dz());
            poseStack.m_252781_(Axis.f_252436_.m_252961_(pose.yaw()));
            poseStack.m_252781_(Axis.f_252529_.m_252961_(pose.pitch()));
            poseStack.m_85841_(pose.scale(), pose.scale(), pose.scale());
            poseStack.m_252880_(-cx, -cy, -cz);

            // The ball dims toward stone as it goes dormant; it never fully blacks out.
            float k = pose.stone();
            // At stone 1 the channels become 0.70, 0.78 and 0.90 of the incoming red, green and
            // blue; at stone 0 they are unchanged.
            super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay,
                    red * (1.0F - 0.30F * k), green * (1.0F - 0.22F * k), blue * (1.0F - 0.10F * k), alpha);

            poseStack.m_85849_();
        }
    }

    /** Emissive glow, gated by placement and pulsing while ready, plus the summoning flare. */
    private static final class Glow extends GeoRenderLayer<DragonAltarAnimatable> {

        Glow(GeoRenderer<DragonAltarAnimatable> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, DragonAltarAnimatable animatable, BakedGeoModel model,
                           RenderType renderType, MultiBufferSource buffers, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            DragonAltarBlockEntity altar = animatable.altar();
            if (altar.m_58904_() == null) return;
            long now = altar.m_58904_().m_46467_();

            float intensity;
            // A ready altar pulses between 0.30 and 1.00, with a period of about 35 time units (2π
            // / 0.18). Otherwise brightness steps with count(): 0.15 at zero, 0.50 at seven.
            if (altar.ready(now)) intensity = 0.65F + 0.35F * (float) Math.sin((now + partialTick) * 0.18);
            else intensity = 0.15F + 0.05F * altar.count();

            // While a summoning owns the altar, its glow replaces the idle one.
            float summoning = ManagedDragonPresentation.altarGlow(altar.m_58899_());
            // A negative altarGlow leaves the idle value in place.
            if (summoning >= 0.0F) intensity = summoning;

            RenderType glow = RenderType.m_110488_(DragonAltarModel.GLOW);
            // The glowmask uses fixed light and overlay values and puts intensity in all three
            // colour channels, so it changes brightness without tinting.
            getRenderer().reRender(model, poseStack, buffers, animatable, glow, buffers.m_6299_(glow),
                    partialTick, 15728880, OverlayTexture.f_118083_, intensity, intensity, intensity, 1.0F);
        }
    }
}
