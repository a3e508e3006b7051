/*
 * Draws the dash-clash effect entity in one of two ways. When ImpactoFxSoft.ampliado() is true, no
 * model is drawn; instead the first animation stage name, the time since the current state began,
 * a position and a facing are passed to ImpactoFxSoftCliente.clash. Otherwise GeckoLib renders the
 * fixed model with FightEffects' light render type, debris applied and full brightness. Both paths
 * turn the entity 180° when its state is flipped.
 */
package com.dragonminez.champions.client;

import com.dragonminez.champions.combat.DashClashFxEntity;
import com.dragonminez.champions.fight.client.FightEffects;
import com.dragonminez.champions.fight.client.ImpactoFxSoft;
import com.dragonminez.champions.fight.client.ImpactoFxSoftCliente;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.WeakHashMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DashClashFxRenderer extends GeoEntityRenderer<DashClashFxEntity> {
    /**
     * Applied to the baked model on every render before drawing.
     */
    private final FightEffects.Debris detritos = new FightEffects.Debris();

    public DashClashFxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(DashClashFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/dash_clash_fx.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(DashClashFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/fx/dash_clash_fx.png");
            }

            @Override
            public ResourceLocation getAnimationResource(DashClashFxEntity e) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "animations/entity/fx/dash_clash_fx.animation.json");
            }
        });
        // Sets the inherited shadow radius to zero, so the effect casts no shadow.
        this.f_114477_ = 0.0F;
    }

    // Per entity: the animation state being played and the time it started
    private final WeakHashMap<DashClashFxEntity, Object[]> trecho = new WeakHashMap<>();

    @Override
    public void m_7392_(DashClashFxEntity e, float entityYaw, float partialTick, PoseStack ps,
                        MultiBufferSource buffer, int light) {
        if (ImpactoFxSoft.ampliado()) {
            DashClashFxEntity.FxState state = DashClashAnimationClient.fxState(e);
            // Without a state or any animation stage there is nothing to forward, so the timing
            // entry is dropped as well.
            if (state == null || state.animation() == null || state.animation().getAnimationStages().isEmpty()) {
                trecho.remove(e);
                return;
            }
            float agora = e.f_19797_ + partialTick;
            Object[] t = trecho.get(e);
            // States are compared by identity, so a new state object restarts the clock: a state
            // first seen at tick 40.5 gives u = 2.75 at tick 43.25.
            if (t == null || t[0] != state) trecho.put(e, t = new Object[]{state, agora});
            float u = agora - ((Float) t[1]).floatValue();
            float yaw = e.m_146908_() + (state.flipped() ? 180.0F : 0.0F);
            double r = Math.toRadians(yaw);
            // Horizontal forward vector from yaw: 0° gives (0, 0, 1), 90° gives (-1, 0, 0).
            Vec3 frente = new Vec3(-Math.sin(r), 0.0D, Math.cos(r));
            // Interpolated position raised by 1.35 blocks.
            Vec3 at = e.m_20318_(partialTick).m_82520_(0.0D, 1.35D, 0.0D);
            ImpactoFxSoftCliente.clash(state.animation().getAnimationStages().get(0).animationName(),
                    u, at, frente, e.m_19879_() & 1023);
            return;
        }
        // Clearing the entry here makes a later switch back to the forwarding path start its clock
        // afresh.
        trecho.remove(e);
        super.m_7392_(e, entityYaw, partialTick, ps, buffer, light);
    }

    @Override
    public RenderType getRenderType(DashClashFxEntity e, ResourceLocation texture, MultiBufferSource buffer,
                                    float partialTick) {
        return FightEffects.light(texture);
    }

    @Override
    protected void applyRotations(DashClashFxEntity e, PoseStack ps, float ageInTicks, float rotationYaw, float partialTick) {
        DashClashFxEntity.FxState state = DashClashAnimationClient.fxState(e);
        // Applies the same flipped-yaw rule as the forwarding path, so both ways face the same
        // direction.
        super.applyRotations(e, ps, ageInTicks, e.m_146908_() + (state != null && state.flipped() ? 180.0F : 0.0F), partialTick);
    }

    @Override
    public void actuallyRender(PoseStack ps, DashClashFxEntity e, BakedGeoModel model,
                               RenderType type, MultiBufferSource buffer, VertexConsumer vc,
                               boolean reRender, float partialTick, int light, int overlay, float r, float g, float b, float a) {
        detritos.apply(model);
        // Always rendered at full brightness
        super.actuallyRender(ps, e, model, type, buffer, vc, reRender, partialTick, 15728880, OverlayTexture.f_118083_, r, g, b, a);
    }

    @Override
    protected float getDeathMaxRotation(DashClashFxEntity e) {
        // Zero removes the death tilt.
        return 0.0F;
    }
}
