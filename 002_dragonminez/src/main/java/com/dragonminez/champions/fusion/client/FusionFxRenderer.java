/*
 * Renders the fusion effect entity through GeckoLib with one fixed geo model and animation file,
 * while the texture is chosen per entity from its variant number. The anonymous GeoModel resolves
 * these three resources each time GeckoLib asks for them. The overrides then change only how that
 * model is drawn: the render type is built from the texture alone, rotation follows the entity's
 * own yaw, lighting is forced to full bright, and nothing tips over on death.
 */
package com.dragonminez.champions.fusion.client;

import com.dragonminez.champions.fusion.FusionFxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/** Renderiza o {@link FusionFxEntity} com GeckoLib; a textura depende da variante. */
public class FusionFxRenderer extends GeoEntityRenderer<FusionFxEntity> {

    /**
     * Indexed by the entity's variant: 0 gives metamoru, 1 potara_amarelo and 2 potara_verde; the
     * name becomes part of the texture path.
     */
    private static final String[] TEX = {"metamoru", "potara_amarelo", "potara_verde"};

    public FusionFxRenderer(final EntityRendererProvider.Context ctx) {
        super(ctx, new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(final FusionFxEntity entity) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez", "geo/entity/fx/fusao_fx.geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(final FusionFxEntity entity) {
                // The variant is clamped to 0..2 before indexing, so an out-of-range value never
                // throws and instead falls to the nearest end; for example, -1 picks metamoru and
                // 5 picks potara_verde, while variant 1 resolves to
                // textures/entity/fx/fusao_fx_potara_amarelo.png.
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "textures/entity/fx/fusao_fx_" + TEX[Math.max(0, Math.min(2, entity.variant()))] + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(final FusionFxEntity entity) {
                return ResourceLocation.fromNamespaceAndPath("dragonminez",
                        "animations/entity/fx/fusao_fx.animation.json");
            }
        });
        this.f_114477_ = 0f; // sem sombra
    }

    @Override
    public RenderType getRenderType(final FusionFxEntity animatable, final ResourceLocation texture,
                                    final MultiBufferSource bufferSource, final float partialTick) {
        // The render type depends only on the texture passed in; the entity, buffer source and
        // partial tick are not consulted.
        return RenderType.m_234338_(texture);
    }

    @Override
    protected void applyRotations(final FusionFxEntity entity, final PoseStack poseStack,
                                  final float ageInTicks, final float rotationYaw, final float partialTick) {
        // usa o yaw da própria entidade no lugar do rotationYaw recebido
        super.applyRotations(entity, poseStack, ageInTicks, entity.m_146908_(), partialTick);
    }

    /**
     * Only light and overlay are replaced; the colour and alpha arguments and the re-render flag
     * reach the superclass unchanged.
     */
    @Override
    public void actuallyRender(final PoseStack poseStack, final FusionFxEntity animatable, final BakedGeoModel model,
                               final RenderType renderType, final MultiBufferSource bufferSource,
                               final VertexConsumer buffer, final boolean isReRender, final float partialTick,
                               final int packedLight, final int packedOverlay,
                               final float red, final float green, final float blue, final float alpha) {
        // sempre com luz máxima e sem overlay, ignorando a luz do mundo
        super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer,
                isReRender, partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.f_118083_, red, green, blue, alpha);
    }

    @Override
    protected float getDeathMaxRotation(final FusionFxEntity animatable) {
        return 0f; // não deita ao morrer
    }
}
