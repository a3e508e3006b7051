/*
 * Renders the target entity each frame, giving the hook in VISUAL the first chance to draw it.
 * When no hook is set, the hook returns false, or it throws a RuntimeException, the renderer draws
 * its own quad instead. That quad is tinted with the target's color and sized by its scale with a
 * slight pulse, and then the superclass render runs. VISUAL is one static slot shared by every
 * instance.
 */
package com.dragonminez.champions.treinamentomental.cliente.render;

import com.dragonminez.champions.treinamentomental.comum.entidade.AlvoMentalEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Desenha o alvo com o visual publicado em {@link #VISUAL}; sem ele, ou quando ele recusa o frame,
 * desenha um disco brilhante na cor do alvo.
 */
public class AlvoMentalRenderer extends EntityRenderer<AlvoMentalEntity> {

    private static final ResourceLocation TEXTURA =
            ResourceLocation.fromNamespaceAndPath("dragonminez", "textures/entity/ki/kiblast.png");

    /** Desenho opcional do frame; devolve true quando já desenhou o alvo inteiro. */
    @FunctionalInterface
    public interface Desenho {
        /**
         * Returning true skips both the default quad and the superclass call. Returning false lets
         * both run as well, so a hook that draws and then returns false is drawn together with the
         * default.
         */
        boolean desenhar(AlvoMentalEntity alvo, float yaw, float tick,
                         PoseStack ps, MultiBufferSource buf, int luz);
    }

    /** Enquanto null, vale o desenho padrão abaixo. */
    public static volatile Desenho VISUAL = null;

    public AlvoMentalRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override
    public void m_7392_(AlvoMentalEntity alvo, float yaw, float tick, PoseStack ps,
                        MultiBufferSource buf, int luz) {
        // Reading the volatile field once keeps the null check and the call on the same hook, even
        // if another thread replaces VISUAL in between.
        Desenho visual = VISUAL;
        if (visual != null) {
            try {
                // Only a true return ends the frame here. A RuntimeException is swallowed and
                // falls through to the default quad.
                if (visual.desenhar(alvo, yaw, tick, ps, buf, luz)) return;
            } catch (RuntimeException ignored) { /* erro no visual não derruba o frame */ }
        }
        desenhar(alvo, tick, ps, buf);
        super.m_7392_(alvo, yaw, tick, ps, buf, luz);
    }

    @Override
    public ResourceLocation m_5478_(AlvoMentalEntity alvo) { return TEXTURA; }

    private void desenhar(AlvoMentalEntity alvo, float tick, PoseStack ps, MultiBufferSource buf) {
        int cor = alvo.cor();
        // Unpacks 0xRRGGBB into 0..1 and ignores any bits above the red byte. For example,
        // 0xFF8000 gives r=1, g≈0.502 and b=0.
        float r = ((cor >> 16) & 0xFF) / 255f;
        float g = ((cor >> 8) & 0xFF) / 255f;
        float b = (cor & 0xFF) / 255f;
        // leve pulsação do tamanho ao longo do tempo
        float s = alvo.escala() * (1f + 0.08f * (float) Math.sin((alvo.f_19797_ + tick) * 0.35f));

        // The s computed above swings between 0.92 and 1.08 times escala(), one cycle about every
        // 18 ticks (2π/0.35). The partial tick smooths it between game ticks.
        ps.m_85836_();
        ps.m_85837_(0, alvo.m_20206_() * 0.5, 0);
        ps.m_252781_(f_114476_.m_253208_());
        ps.m_252781_(Axis.f_252436_.m_252977_(180f));
        ps.m_85841_(s, s, s);

        // The texture is the same one m_5478_ reports.
        VertexConsumer vc = buf.m_6299_(RenderType.m_234338_(TEXTURA));
        var last = ps.m_85850_();
        Matrix4f m = last.m_252922_();
        Matrix3f n = last.m_252943_();
        // A fixed light value is used, so the quad does not depend on the luz passed to the frame,
        // which this method never receives.
        int luz = 0xF000F0;

        // The four corners span -0.5..0.5, so the quad is s units wide and centered on the pose
        // origin. Each corner has the same color, alpha 0.95 and normal (0,1,0). The v coordinate
        // is 1 at the bottom edge and 0 at the top.
        vc.m_252986_(m, -0.5f, -0.5f, 0f).m_85950_(r, g, b, 0.95f).m_7421_(0, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 1, 0).m_5752_();
        vc.m_252986_(m, 0.5f, -0.5f, 0f).m_85950_(r, g, b, 0.95f).m_7421_(1, 1).m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 1, 0).m_5752_();
        vc.m_252986_(m, 0.5f, 0.5f, 0f).m_85950_(r, g, b, 0.95f).m_7421_(1, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 1, 0).m_5752_();
        vc.m_252986_(m, -0.5f, 0.5f, 0f).m_85950_(r, g, b, 0.95f).m_7421_(0, 0).m_86008_(OverlayTexture.f_118083_).m_85969_(luz).m_252939_(n, 0, 1, 0).m_5752_();

        ps.m_85849_();
    }
}
