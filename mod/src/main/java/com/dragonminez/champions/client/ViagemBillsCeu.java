package com.dragonminez.champions.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * <p>Céu de fundo do overlay da Viagem (Bills): desenha
 * {@link ChampionsSpaceEffects#drawSky} dentro de um estágio do {@link SpaceAtmosphere},
 * com projeção própria, e restaura o estado de render no fim.</p>
 */
public final class ViagemBillsCeu {
    private ViagemBillsCeu() {}

    /**
     * Pinta o céu uma vez. {@code m3} é a rotação do céu; {@code envelope}, limitado a 0..1,
     * é a intensidade do estágio.
     */
    public static void desenhar(Matrix3f m3, float partialTick, float envelope) {
        var m4 = new Matrix4f().set(m3);
        // projeção própria do céu, com planos de 0,5 a 30000
        Matrix4f sky = TravessiaPalcoB.comPlanos(
                new Matrix4f(RenderSystem.getProjectionMatrix()), 0.5f, 30000f);
        // guarda projeção e ordenação dos vértices pra restaurar no fim
        Matrix4f ceuAntigo = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting ordemAntiga = RenderSystem.getVertexSorting();
        var contaModelo = RenderSystem.getModelViewStack();
        // zera a model-view global enquanto o céu é desenhado
        RenderSystem.setProjectionMatrix(sky, VertexSorting.f_276450_);
        // This push must stay paired with the pop in the finally block.
        contaModelo.m_85836_();
        contaModelo.m_166856_();
        RenderSystem.applyModelViewMatrix();
        try {
            PoseStack pose = new PoseStack();
            // só a rotação, na pose e na normal
            pose.m_85850_().m_252922_().set(m4);
            pose.m_85850_().m_252943_().set(m3);
            float intensidade = Math.max(0f, Math.min(1f, envelope));
            RenderSystem.depthMask(false);
            // Depth test is off so the sky is never hidden by what is already in the depth buffer.
            RenderSystem.disableDepthTest();
            RenderSystem.disableCull();
            RenderSystem.disableBlend();
            SpaceAtmosphere.beginStage(intensidade, null, 0f);
            // endStage runs even if drawing throws.
            try {
                ChampionsSpaceEffects.drawSky(pose, sky,
                        Minecraft.m_91087_().f_91063_.m_109153_(), partialTick, false, 0f);
            } finally {
                SpaceAtmosphere.endStage();
            }
        } finally {
            contaModelo.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(ceuAntigo, ordemAntiga);
            // Restores fixed values rather than the state found before: depth writes, depth test
            // and culling on, blending off.
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
            // limpa só o buffer de profundidade
            RenderSystem.clear(256, Minecraft.f_91002_);
        }
    }
}
