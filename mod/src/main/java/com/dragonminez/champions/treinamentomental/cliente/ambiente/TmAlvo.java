package com.dragonminez.champions.treinamentomental.cliente.ambiente;

import com.dragonminez.champions.treinamentomental.cliente.render.AlvoMentalRenderer;
import com.dragonminez.champions.treinamentomental.comum.entidade.AlvoMentalEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;

/**
 * Desenho do Alvo Mental: cartões de brilho sempre virados para a câmera (halo, núcleo, centro e aro), pulsando com o
 * tempo, e um anel girando quando o alvo não é um "pedaco". Cor padrão azul-clara, ou rosa para o pedaço.
 */
public final class TmAlvo implements AlvoMentalRenderer.Desenho {
    public static final TmAlvo DESENHO = new TmAlvo();

    private TmAlvo() {
    }

    @Override
    public boolean desenhar(final AlvoMentalEntity alvo, final float yaw, final float parcial,
            final PoseStack ps, final MultiBufferSource buf, final int luz) {
        // Returns false without drawing anything while the glow shader is not loaded. It returns
        // true only after every card has been queued.
        if (TmShaders.brilho == null) return false;

        // The counter plus the partial tick, over 20. For example, 40 and 0.5 give t = 2.025.
        final float t = (alvo.f_19797_ + parcial) / 20.0F;
        final boolean pedaco = "pedaco".equals(alvo.tipo());
        final int cm = alvo.cor();
        // A nonzero packed colour overrides both defaults. 0 means "use the default", so pure
        // black cannot be requested.
        final float[] cor = cm != 0 ? TmJson.rgb(cm)
                : pedaco ? new float[] { 1.0F, 0.48F, 0.78F } : new float[] { 0.8F, 0.9F, 1.0F };
        // tamanho com leve pulsação; resp = respiração lenta de 0 a 1
        final float tam = Math.max(0.3F, alvo.escala()) * (1.0F + 0.06F * (float) Math.sin(t * 7.0f));
        final float resp = 0.5f + 0.5f * (float) Math.sin(t * 2.4);

        ps.m_85836_();
        ps.m_85837_(0.0D, alvo.m_20206_() * 0.5D, 0.0D);
        // billboard: vira os cartões para a câmera
        ps.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        ps.m_252781_(Axis.f_252436_.m_252977_(180.0F));
        final Matrix4f m = ps.m_85850_().m_252922_();
        final VertexConsumer vc = buf.m_6299_(TmTipos.BRILHOS);
        final float[] branco = { 1.0F, 1.0F, 1.0F };
        // halo
        cartao(vc, m, tam * 2.4f, cor, 0.55f + 0.2f * resp, 0);
        // núcleo: branco, ou na cor do pedaço
        cartao(vc, m, tam * 0.95f, pedaco ? cor : branco, 1.5f, 0);
        cartao(vc, m, tam * 0.55f, branco, 1.6f, 3);
        // aro que respira
        cartao(vc, m, tam * (1.25f + 0.15f * resp), cor, 0.8f, 4);
        // anel girando em volta (só fora do pedaço)
        if (!pedaco) {
            // This rotation comes after the other cards are queued, so only the ring spins, at 25
            // degrees per unit of t.
            ps.m_252781_(Axis.f_252403_.m_252977_(t * 25.0f));
            cartao(vc, ps.m_85850_().m_252922_(), tam * 1.6f, new float[] { 0.62f, 0.72f, 1.0f }, 0.35f + 0.25f * resp, 3);
        }
        // Matches the push at the start. No return sits between them, so every drawing path pops
        // once.
        ps.m_85849_();
        return true;
    }

    // cartão quadrado de brilho com raio r: alfa = força / 2 (no máximo 1); UV de -1 a 1 e o tipo vai na
    // coordenada de luz para o shader escolher o efeito
    private static void cartao(final VertexConsumer vc, final Matrix4f m, final float r, final float[] cor, final float forca, final int tipo) {
        // Strength over 2, capped at 1. A strength of 1.6 gives 0.8, and 2.4 would give 1.
        final float a = Math.min(1.0f, forca / 2.0f);
        final float[][] k = { { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 } };
        for (final float[] c : k) {
            vc.m_252986_(m, c[0] * r, c[1] * r, 0.0f)
                    .m_85950_(cor[0], cor[1], cor[2], a)
                    .m_7421_(c[0], c[1]).m_7120_(tipo, 0).m_5752_();
        }
    }
}
