package com.dragonminez.champions.npc.whis.client;

import com.dragonminez.champions.client.NpcOcultoCliente;
import com.dragonminez.champions.npc.whis.WhisEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/**
 * Renderer do Whis: sombra 0.45 escalada pela escala da entidade, camada de
 * brilho, vultos ({@link WhisFantasmas}) e a captura da aura
 * ({@link WhisAuraPonte}) em volta do desenho do corpo.
 */
public class WhisRenderer<T extends WhisEntity> extends GeoEntityRenderer<T> {

    public WhisRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new WhisModel<>());
        // This is only the initial value. m_7392_ overwrites it every frame with 0.45 times the
        // entity's scale.
        this.f_114477_ = 0.45f;

        addRenderLayer(new Brilho<>(this));
        addRenderLayer(new WhisFantasmas<>(this));
    }

    // Condições extras que escondem o Whis (registradas por outras partes do mod).
    private static final List<Predicate<? super WhisEntity>> OCULTOS = new CopyOnWriteArrayList<>();

    /**
     * Null and duplicate (by equals) conditions are ignored. The list is copy-on-write, so
     * registering while m_5523_ iterates is allowed.
     */
    public static void esconderQuando(@Nullable Predicate<? super WhisEntity> condicao) {
        if (condicao != null && !OCULTOS.contains(condicao))
            OCULTOS.add(condicao);
    }

    @Override
    public boolean m_5523_(T whis, Frustum frustum, double camX, double camY, double camZ) {
        // Returning false here hides the Whis before the frustum check in super runs.
        if (NpcOcultoCliente.oculto(whis)) return false;
        // The first predicate that matches hides the Whis, and the rest are not evaluated.
        for (Predicate<? super WhisEntity> condicao : OCULTOS) {
            try {
                if (condicao.test(whis))
                    return false;
            } catch (RuntimeException ignored) {
                // predicado com erro não esconde o Whis
            }
        }
        return super.m_5523_(whis, frustum, camX, camY, camZ);
    }

    @Override
    public void m_7392_(T whis, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
        float escala = whis.m_6134_();
        // For example, escala 2 gives 0.9.
        this.f_114477_ = 0.45f * escala;

        // A captura da aura abre ANTES do scale do Whis e fecha DEPOIS, num finally.
        MultiBufferSource auraBuffers = WhisAuraPonte.antes(whis, buffers, pose, partialTick);
        try {
            pose.m_85836_();
            // Scale is applied inside the push, after the capture has opened with the unscaled
            // pose.
            pose.m_85841_(escala, escala, escala);
            super.m_7392_(whis, entityYaw, partialTick, pose, auraBuffers, light);
            pose.m_85849_();
        } finally {
            WhisAuraPonte.depois(whis);
        }
    }

    @Override
    public RenderType getRenderType(T whis, ResourceLocation texture, @Nullable MultiBufferSource buffers,
            float partialTick) {
        // This is the same render type as WhisModel.getRenderType.
        return RenderType.m_110458_(texture);
    }

    /**
     * Brilho de entidade desenhado fora da captura da aura.
     */
    static final class Brilho<T extends WhisEntity> extends AutoGlowingGeoLayer<T> {
        Brilho(WhisRenderer<T> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack pose, T whis, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers,
                VertexConsumer buffer, float partialTick, int light, int overlay) {
            // The call is wrapped so that the glow layer's drawing does not feed the aura
            // silhouette.
            WhisAuraPonte.foraDaAura(() -> super.render(pose, whis, model, renderType, buffers, buffer, partialTick, light, overlay));
        }
    }
}
