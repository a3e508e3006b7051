/*
 * Draws the Executor from a per-entity client state taken from ExecutorCorpoCliente. Each frame
 * refreshes that state for the partial tick, skips drawing while it reports the body hidden,
 * applies its transform and a horizontal width scale, and then hands off to the parent renderer.
 * Afterwards it reads the blade and head matrices back from the model into the same state. Mask
 * colour follows the arrival curve, while overlay and death rotation pass through BossSemVermelho.
 */
package com.dragonminez.champions.bosses.executor.cliente;

import com.dragonminez.champions.bosses.executor.ExecutorCoreo;
import com.dragonminez.champions.bosses.executor.ExecutorVazioEntity;
import com.dragonminez.champions.bossfight.client.BossSemVermelho;
import com.dragonminez.client.init.entities.renderer.sagas.DBSagasRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.joml.Matrix4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer do Executor: aplica a transformação e a largura do corpo, guarda as matrizes das
 * lâminas e da cabeça, escurece a máscara na chegada e usa o yaw suavizado do cliente.
 */
@OnlyIn(Dist.CLIENT)
public class ExecutorVazioRenderer extends DBSagasRenderer<ExecutorVazioEntity> {

    /**
     * These names must match the model's blade bones, and the array index is the slot number
     * passed to guardarLamina.
     */
    private static final String[] LAMINAS = {"executor_blade_01", "executor_blade_02", "executor_blade_03"};

    public ExecutorVazioRenderer(EntityRendererProvider.Context context) {
        super(context, new ExecutorVazioModel(), false);
        addRenderLayer(new AutoGlowingGeoLayer<>(this));
    }

    @Override
    public void m_7392_(ExecutorVazioEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        ExecutorCorpoCliente cliente = ExecutorCorpoCliente.de(entity);
        // quadro runs before the oculto check so that the check sees the state for this partial
        // tick; the model refreshes the same state again while it animates.
        cliente.quadro(entity, partialTick);
        if (cliente.oculto()) return;

        poseStack.m_85836_();
        cliente.aplicar(poseStack, entity, partialTick);
        float largura = (float) cliente.largura();
        // Only X and Z are scaled, so height never changes; a width of exactly 1 skips the scale
        // call.
        if (largura != 1.0f) poseStack.m_85841_(largura, 1.0f, largura);

        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);

        poseStack.m_85849_();

        // Guarda as matrizes das lâminas e da cabeça depois do render.
        for (int i = 0; i < LAMINAS.length; i++) {
            // Bones that are absent or are not GeoBone instances are skipped, and a matrix is
            // stored only when it is non-null and the bone is tracking matrices.
            if (!(getGeoModel().getAnimationProcessor().getBone(LAMINAS[i]) instanceof GeoBone bone)) continue;
            Matrix4f m = bone.getLocalSpaceMatrix();
            if (m != null && bone.isTrackingMatrices()) cliente.guardarLamina(i, m, bone.getPivotX(), bone.getPivotY(), bone.getPivotZ(), 3d);
        }
        if (getGeoModel().getAnimationProcessor().getBone("head") instanceof GeoBone head) {
            Matrix4f m = head.getLocalSpaceMatrix();
            if (m != null && head.isTrackingMatrices()) cliente.guardarOlhos(m, 3d);
        }
    }

    /**
     * Escurece a máscara pela curva de chegada; fora dela a máscara renderiza normal.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, ExecutorVazioEntity animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if ("mask".equals(bone.getName())) {
            float cobre = (float) ExecutorCoreo.chegadaMascara(ExecutorCorpoCliente.de(animatable).chegadaT());
            // At 0.999 or above, the mask falls through to the normal call below.
            if (cobre < 0.999f) {
                // With cobre 0.5, a white tint of 1, 1, 1 becomes 0.5, 0.5, 0.54, so blue dims a
                // little less than red and green.
                super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red * cobre, green * cobre, blue * cobre * 1.08f, alpha);
                return;
            }
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    @Override
    public int getPackedOverlay(ExecutorVazioEntity entity, float v) {
        // Both overloads wrap the parent's packed overlay in the same way, so the float-v and u,v
        // paths stay consistent.
        return BossSemVermelho.overlay(super.getPackedOverlay(entity, v));
    }

    @Override
    public int getPackedOverlay(ExecutorVazioEntity entity, float u, float v) {
        return BossSemVermelho.overlay(super.getPackedOverlay(entity, u, v));
    }

    @Override
    protected float getDeathMaxRotation(ExecutorVazioEntity entityLivingBaseIn) {
        return BossSemVermelho.morteMax(super.getDeathMaxRotation(entityLivingBaseIn));
    }

    @Override
    protected void applyRotations(ExecutorVazioEntity entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTick) {
        // Usa o yaw suavizado do cliente no lugar do yaw recebido.
        super.applyRotations(entity, poseStack, ageInTicks, (float) ExecutorCorpoCliente.de(entity).yaw(), partialTick);
    }
}
