/*
 * Draws LeviataCriaEntity with the Leviata geometry, texture and animation files. It renders at
 * one sixth scale, lifted by half the entity height, at full light and with no name shown. Bones
 * matching OCULTA are not drawn at all. Both the base render type and the glowing layer are passed
 * through BossSemNevoa.tipo. The inner Modelo pulls bone rotations toward the xTodos table pose
 * and adds a clock-driven wave to vertebrae 01–08, which stay visible. Registro registers the
 * constructor as the entity's renderer on the client mod bus.
 */
package com.dragonminez.champions.bosses.leviata.cliente;

import com.dragonminez.champions.bosses.leviata.LeviataCriaEntity;
import com.dragonminez.champions.bosses.leviata.LeviataEntidades;
import com.dragonminez.champions.bosses.leviata.LeviataRig;
import com.dragonminez.champions.bossfight.client.BossGeoRenderer;
import com.dragonminez.champions.bossfight.client.BossSemNevoa;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

// Renderer da cria: usa o .geo do Leviata em escala reduzida, escondendo as vértebras
// finais e os apêndices, e anima só a pose base e uma ondulação das primeiras vértebras.
public final class LeviataCriaDesenho extends BossGeoRenderer<LeviataCriaEntity> {

    /**
     * 0.5 / 3.0 ≈ 0.167, applied equally on all three axes.
     */
    private static final float ESCALA = 0.5f / 3.0f;

    /**
     * Hides vertebra_09 through vertebra_29 (09, 1x, 2x), plus every hand, finger, arm, forearm,
     * antenna and whisker bone and the crown. Vertebrae 01–08 stay, which matches the eight bones
     * Modelo animates.
     */
    private static final Pattern OCULTA =
            Pattern.compile("^vertebra_(09|1\\d|2\\d)$|^mao_.*|^dedo_.*|^braco_.*|^antebraco_.*|^coroa$|^antena.*|^bigode.*");

    public LeviataCriaDesenho(EntityRendererProvider.Context ctx) {
        super(ctx, new Modelo());
        // emissivos (AutoGlowingGeoLayer) sem névoa.
        addRenderLayer(new AutoGlowingGeoLayer<LeviataCriaEntity>(this) {
            @Override
            protected RenderType getRenderType(LeviataCriaEntity animatable) {
                return BossSemNevoa.tipo(super.getRenderType(animatable));
            }
        });
        // raio da sombra.
        this.f_114477_ = 0.5f;
    }

    @Override
    public void m_7392_(LeviataCriaEntity entity, float entityYaw, float partialTick,
                      PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();
        // Sobe metade da altura da entidade e reduz a escala.
        poseStack.m_85837_(0.0, entity.m_20206_() * 0.5, 0.0);
        // The lift is applied before scaling, so it is measured in unscaled world units rather
        // than being shrunk by ESCALA.
        poseStack.m_85841_(ESCALA, ESCALA, ESCALA);
        // The incoming packedLight is ignored in favour of 0xF000F0. m_85849_ in the finally block
        // runs even if the super call throws, pairing with m_85836_ above.
        try {
            // luz máxima.
            super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, 0xF000F0);
        } finally {
            poseStack.m_85849_();
        }
    }

    @Override
    public void renderRecursively(PoseStack poseStack, LeviataCriaEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick,
                                  int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // Returning before super also skips the hidden bone's children, because descending into
        // children happens inside the super call.
        if (OCULTA.matcher(bone.getName()).matches()) return;
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender,
                partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    // Nunca mostra o nome.
    @Override
    public boolean m_6512_(LeviataCriaEntity entity) { return false; }

    @Override
    public RenderType getRenderType(LeviataCriaEntity a, ResourceLocation tex,
                                    MultiBufferSource buf, float ticks) {
        // The base texture's render type gets the same BossSemNevoa.tipo wrapping as the glowing
        // layer.
        return BossSemNevoa.tipo(RenderType.m_110458_(tex));
    }

    private static final class Modelo extends GeoModel<LeviataCriaEntity> {

        private static final ResourceLocation GEO = id("geo/entity/leviata.geo.json");
        private static final ResourceLocation TEX = id("textures/entity/leviata/leviata.png");
        private static final ResourceLocation ANIM = id("animations/entity/leviata.animation.json");

        private static ResourceLocation id(String p) {
            return ResourceLocation.fromNamespaceAndPath("dragonminez", p);
        }

        @Override
        public ResourceLocation getModelResource(LeviataCriaEntity o) { return GEO; }

        @Override
        public ResourceLocation getTextureResource(LeviataCriaEntity o) { return TEX; }

        @Override
        public ResourceLocation getAnimationResource(LeviataCriaEntity o) { return ANIM; }

        @Override
        public void setCustomAnimations(LeviataCriaEntity o, long tick, AnimationState<LeviataCriaEntity> state) {
            float k = 0.82f; // fração da mistura rumo à pose da tabela
            // Seconds from System.nanoTime, wrapped every 3600 s to keep float precision; the wave
            // jumps once at each wrap.
            float t = (float) (System.nanoTime() / 1.0e9 % 3600.0);
            // Shifts the wave phase by m_19879_() × 1.7, so the result depends only on that value
            // and not on the tick arguments.
            float phase = o.m_19879_() * 1.7f;

            // Puxa os ossos para a pose da tabela xTodos.
            for (CoreGeoBone b : (Collection<CoreGeoBone>) (Collection) getAnimationProcessor().getRegisteredBones()) {
                // Only rotations are blended here, never positions. With k = 0.82 a rotation of 0
                // toward a table value of 1.0 becomes 0.82 each frame.
                float[] tab = LeviataRig.tabela().xTodos.get(b.getName());
                if (tab == null) continue;
                b.setRotX(b.getRotX() + (tab[0] - b.getRotX()) * k);
                b.setRotY(b.getRotY() + (tab[1] - b.getRotY()) * k);
                b.setRotZ(b.getRotZ() + (tab[2] - b.getRotZ()) * k);
            }
            // Ondulação das vértebras 1 a 8.
            for (int i = 1; i <= 8; i++) {
                // For i = 1..8 this builds vertebra_01 … vertebra_08, the single-digit names that
                // OCULTA leaves visible.
                CoreGeoBone f = getAnimationProcessor().getBone("vertebra_0" + i);
                if (f == null) continue;
                f.setRotY(f.getRotY() + (float) Math.sin(t * 6.0f - i * 0.8f + phase) * 0.14f);
                f.setRotX(f.getRotX() + (float) Math.sin(t * 4.3f - i * 0.6f + phase) * 0.08f);
            }
        }
    }

    /**
     * Registered on the MOD bus and only on the client dist, so the renderer event is received
     * only on clients.
     */
    @Mod.EventBusSubscriber(modid = "dragonminez", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registro {
        private Registro() {
        }

        @SubscribeEvent
        public static void renderers(EntityRenderersEvent.RegisterRenderers evento) {
            // LeviataCriaDesenho::new matches the provider shape by taking the renderer context.
            evento.registerEntityRenderer(LeviataEntidades.CRIA, LeviataCriaDesenho::new);
        }
    }
}
