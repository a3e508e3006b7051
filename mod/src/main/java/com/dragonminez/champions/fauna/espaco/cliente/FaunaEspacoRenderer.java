package com.dragonminez.champions.fauna.espaco.cliente;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Renderer GeckoLib único de todos os tipos de entidade da fauna do espaço. A tinta da luz do
 * espaço entra na cor; em meia taxa, quando não é o quadro de refazer, a pose guardada do
 * quadro anterior é reposta; os pontos apagados somem só durante o desenho.
 */
public class FaunaEspacoRenderer<T extends Entity & GeoAnimatable> extends GeoEntityRenderer<T> {

    /** Tinta da luz do espaço neste quadro (r, g, b). */
    public static float[] tinta = {1f, 1f, 1f};

    /** Meia taxa: a pose só é refeita quando {@link #refazer}. */
    public boolean meiaTaxa;
    public boolean refazer = true;
    private final Object[] guarda = new Object[48];
    private int apagados;

    public FaunaEspacoRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FaunaModelo<T>(FaunaDesenho::especieDe));
    }

    @Override
    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        float[] t = tinta;
        return Color.ofRGBA(FaunaLuz.clamp(t[0]), FaunaLuz.clamp(t[1]), FaunaLuz.clamp(t[2]), 1f);
    }

    @Override
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, float red, float green, float blue, float alpha) {
        if (meiaTaxa && !refazer) FaunaPoseCache.restaurar(animatable, model);
        FaunaPontos.ajustarModelo(animatable, model);
        apagados = FaunaPontos.apagar(animatable, model, guarda);
    }

    @Override
    public void actuallyRender(PoseStack poseStack, T animatable, BakedGeoModel model, RenderType renderType,
                               MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender,
                               float partialTick, int packedLight, int packedOverlay, float red, float green,
                               float blue, float alpha) {
        try {
            super.actuallyRender(poseStack, animatable, model, renderType, bufferSource, buffer, isReRender,
                    partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        } finally {
            FaunaPontos.devolver(guarda, apagados);
            apagados = 0;
            if (!meiaTaxa || refazer) FaunaPoseCache.guardar(animatable, model);
        }
    }
}
