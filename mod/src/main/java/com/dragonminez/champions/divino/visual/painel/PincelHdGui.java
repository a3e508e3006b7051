/*
 * Implements the PincelHd drawing interface on top of a GuiGraphics that a panel assigns before
 * each draw. Quads are sent vertex by vertex through the graphics' vertex consumer with the
 * current pose matrix. Text goes through the client font, styled with the menu theme's font. Every
 * color passes through aplicarAlfa, so the shared alfa field fades quads and text together. The g
 * field must be set before quad or texto is called, while largura only needs the client font.
 */
package com.dragonminez.champions.divino.visual.painel;

import com.dragonminez.champions.divino.visual.logica.PincelHd;
import com.dragonminez.client.gui.character.util.ChampionsMenuTheme;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.joml.Matrix4f;

/**
 * {@link PincelHd} sobre um {@link GuiGraphics} emprestado, com texto na fonte de
 * {@link ChampionsMenuTheme#font()}.
 */
final class PincelHdGui implements PincelHd {

    /** Graficos onde pintar; apontado pelo painel antes de desenhar. */
    GuiGraphics g;

    /** opacidade global aplicada a todas as cores. 1 = sem fade. */
    float alfa = 1f;

    /**
     * Scales only the top 8 bits (alpha) of an ARGB color, and an alfa below zero clamps to zero.
     * Example: cor 0x80FF0000 with alfa 0.5 gives a = round(128 * 0.5) = 64, so the result is
     * 0x40FF0000. At alfa 1 or above the color is returned untouched, so alfa never brightens a
     * color.
     */
    private int aplicarAlfa(int cor) {
        if (alfa >= 1f) return cor;
        int a = Math.round((cor >>> 24) * Math.max(0f, alfa));
        return (a << 24) | (cor & 0x00FFFFFF);
    }

    @Override
    public void quad(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4,
                     int c1, int c2, int c3, int c4) {
        // OR-ing the four colors and shifting right by 24 leaves zero only when every corner's
        // alpha is zero, so a fully transparent quad is skipped before any vertex is emitted. This
        // test uses the raw colors, before alfa is applied.
        if (((c1 | c2 | c3 | c4) >>> 24) == 0) return;
        VertexConsumer consumer = g.m_280091_().m_6299_(RenderType.m_285907_());
        Matrix4f pose = g.m_280168_().m_85850_().m_252922_();
        // A area assinada (shoelace) decide a ordem dos vertices, p/ o quad sair sempre no mesmo sentido.
        float area2 = x1 * y2 - x2 * y1 + (x2 * y3 - x3 * y2)
                + (x3 * y4 - x4 * y3) + (x4 * y1 - x1 * y4);
        if (area2 >= 0f) {
            ponto(consumer, pose, x1, y1, aplicarAlfa(c1));
            ponto(consumer, pose, x4, y4, aplicarAlfa(c4));
            ponto(consumer, pose, x3, y3, aplicarAlfa(c3));
            ponto(consumer, pose, x2, y2, aplicarAlfa(c2));
        } else {
            ponto(consumer, pose, x1, y1, aplicarAlfa(c1));
            ponto(consumer, pose, x2, y2, aplicarAlfa(c2));
            ponto(consumer, pose, x3, y3, aplicarAlfa(c3));
            ponto(consumer, pose, x4, y4, aplicarAlfa(c4));
        }
    }

    private static void ponto(VertexConsumer consumer, Matrix4f pose, float x, float y, int cor) {
        consumer.m_252986_(pose, x, y, 0f)
                .m_6122_((cor >> 16) & 0xFF, (cor >> 8) & 0xFF, cor & 0xFF, (cor >>> 24) & 0xFF)
                .m_5752_();
    }

    /** Componente de texto na fonte do tema do menu. */
    private static Component texto(String conteudo) {
        return Component.m_237113_(conteudo).m_130948_(Style.f_131099_.m_131150_(ChampionsMenuTheme.font()));
    }

    @Override
    public float largura(String conteudo) {
        return conteudo == null || conteudo.isEmpty()
                ? 0f : Minecraft.m_91087_().f_91062_.m_92852_(texto(conteudo));
    }

    @Override
    public void texto(String conteudo, float x, float y, float escala, int cor, boolean sombra) {
        if (conteudo == null || conteudo.isEmpty()) return;
        int cor2 = aplicarAlfa(cor);
        // Text whose faded alpha falls below 8 is skipped, for example alpha 255 at alfa 0.02
        // rounds to 5.
        if ((cor2 >>> 24) < 8) return;
        g.m_280168_().m_85836_();
        try {
            g.m_280168_().m_252880_(x, y, 0f);
            g.m_280168_().m_85841_(escala, escala, 1f);
            g.m_280614_(Minecraft.m_91087_().f_91062_, texto(conteudo), 0, 0, cor2, sombra);
        } finally {
            g.m_280168_().m_85849_();
        }
    }
}
