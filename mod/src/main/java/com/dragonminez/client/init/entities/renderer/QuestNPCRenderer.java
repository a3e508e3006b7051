/*
 * Renders quest NPCs through GeckoLib with QuestNPCModel, adding two extra render layers at
 * construction. Per frame, a scene-model helper may pick the render type for the texture, and the
 * buffer source may be swapped by an NPC aura helper before the normal render runs. The culling
 * check can hide an NPC outright or keep it drawn past the default frustum test.
 */
package com.dragonminez.client.init.entities.renderer;

import com.dragonminez.champions.client.NpcOcultoCliente;
import com.dragonminez.champions.client.aura.silhueta.AuraSilhuetaNpc;
import com.dragonminez.champions.sagasuper.cliente.ModelosDeCenaBrilho;
import com.dragonminez.champions.sagasuper.cliente.ModelosDeCenaCliente;
import com.dragonminez.champions.sagasuper.cliente.PeixeOraculoAguaLayer;
import com.dragonminez.client.init.entities.model.QuestNPCModel;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class QuestNPCRenderer extends GeoEntityRenderer<QuestNPCEntity> {
    public QuestNPCRenderer(EntityRendererProvider.Context renderManager) {
        super(renderManager, new QuestNPCModel());
        this.f_114477_ = 0.4F;
        this.addRenderLayer(new PeixeOraculoAguaLayer(this));
        this.addRenderLayer(new ModelosDeCenaBrilho<>(this));
    }

    /**
     * The scene helper decides first; a null result means the texture has no special type, so the
     * default translucent-free call on the texture is used instead.
     */
    @Override
    public RenderType getRenderType(QuestNPCEntity animatable, ResourceLocation texture, @Nullable MultiBufferSource bufferSource, float partialTick) {
        RenderType cena = com.dragonminez.champions.sagasuper.cliente.ModelosDeCenaCliente.tipo(texture);
        return cena != null ? cena : RenderType.m_110452_(texture);
    }

    @Override
    public void m_7392_(QuestNPCEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        MultiBufferSource modificado = AuraSilhuetaNpc.envolver(entity, bufferSource, poseStack, partialTick);
        // Recorded before rendering so the cleanup call knows whether a wrapped buffer source was
        // actually used.
        boolean desviado = modificado != bufferSource;
        try {
            super.m_7392_(entity, entityYaw, partialTick, poseStack, modificado, packedLight);
        } finally {
            AuraSilhuetaNpc.terminar(entity, desviado);
        }
    }

    @Override
    public boolean m_5523_(QuestNPCEntity entity, Frustum frustum, double camX, double camY, double camZ) {
        // A hidden NPC is skipped before any frustum test; otherwise either the base frustum check
        // or the scene helper's long-range check is enough to render it.
        if (NpcOcultoCliente.oculto(entity)) return false;
        return super.m_5523_(entity, frustum, camX, camY, camZ)
                || com.dragonminez.champions.sagasuper.cliente.ModelosDeCenaCliente.visivelLargo(entity, frustum, camX, camY, camZ);
    }
}
