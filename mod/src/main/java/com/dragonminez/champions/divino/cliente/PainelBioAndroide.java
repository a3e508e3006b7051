/*
 * Draws the bio-android HUD from a PacoteEstado. Flag word 5 picks one status line for the top.
 * Value 4 sets how many segments each of the three bars has. Values 0 to 2 give each bar's full
 * segments, and values 8 to 10 give a partly filled next segment in quarters. Values 6 and 7 place
 * the partial and pulse markers. The shared dom line is drawn last, under the bars.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Painel do bio-androide: linha de estado no topo e tres barras segmentadas
 *  (impacto, energia, quebra), cada uma precedida da sua letra. */
final class PainelBioAndroide implements PainelDivino {

    /** Impacto, Energia, Quebra. */
    static final int[] COR = {0xE0A050, 0xC9B8E8, 0xD05A4A};
    static final String[] LETRA = {"impacto", "energia", "quebra"};
    /**
     * ABERTO colours a doubled bar and the tail-ready line. APAGADO is the backdrop under every
     * segment. PARCIAL fills the fractional segment.
     */
    static final int ABERTO = 0xFF3B3B, APAGADO = 0x2A2224, PARCIAL = 0x5A4A50;

    @Override
    public void desenhar(GuiGraphics graphics, Font fonte, int x, int y, int w, int h,
                         PacoteEstado estado, float parcial) {
        boolean bloqueado = estado.bit(5, 0);
        boolean caudaPronta = estado.bit(5, 1);
        boolean amostra = estado.bit(5, 2);
        boolean esquecimento = estado.bit(5, 6);
        // Segment count is clamped to 1..5, so a zero or oversized value still draws at least one
        // segment.
        int conjunto = Math.max(1, Math.min(5, estado.valor(4)));
        // Both indices arrive 1-based. A zero becomes -1, which matches no bar and hides that
        // marker.
        int parcialIdx = estado.valor(6) - 1;
        int pulsoIdx = estado.valor(7) - 1;

        // Only one status line shows, in this order: tail ready, then locked, then sample, then
        // forgetting, then the race name.
        if (caudaPronta) {
            PainelDivinoHud.texto(graphics, fonte, Component.m_237115_("hud.dragonminez.divino.bioandroid.cauda"), x, y, ABERTO, parcial);
        } else if (bloqueado) {
            cadeado(graphics, x, y, parcial);
            // Remaining lock time from timer 11 is rounded up to whole seconds, so 1200 ms shows
            // 2.
            int restante = (int) Math.ceil(DivinoCliente.falta(11) / 1000.0);
            // The text shifts 10px right to clear the 7px-wide padlock.
            PainelDivinoHud.texto(graphics, fonte, Component.m_237110_("hud.dragonminez.divino.bioandroid.travado", restante), x + 10, y, 0xFFE3A0, parcial);
        } else if (amostra) {
            PainelDivinoHud.texto(graphics, fonte, Component.m_237115_("hud.dragonminez.divino.bioandroid.amostra"), x, y, 0xFFE3A0, parcial);
        } else if (esquecimento) {
            PainelDivinoHud.texto(graphics, fonte, Component.m_237115_("hud.dragonminez.divino.bioandroid.esquecendo"), x, y, 0x9A9A9A, parcial);
        } else {
            PainelDivinoHud.texto(graphics, fonte, Component.m_237115_("hud.dragonminez.divino.raca.bioandroid"), x, y, 0xFFFFFF, parcial);
        }

        int yLetras = y + 11;
        int coluna = 34;
        /** 24px de barra repartidos entre os segmentos, com 1px entre eles. */
        int barra = 24;
        // Segment width is the 24px left after the 1px gaps, split by count. For 5 segments, (24 -
        // 4) / 5 = 4px. For 1 segment it is 24px.
        int px = Math.max(3, (barra - (conjunto - 1)) / conjunto);
        for (int i = 0; i < 3; i++) {
            // Bars start 38px apart: a 34px column plus 4.
            int bx = x + i * (coluna + 4);
            // Bits 3, 4 and 5 of word 5 mark bars 0, 1 and 2 as doubled.
            boolean dobra = estado.bit(5, 3 + i);
            int meios = Math.max(0, Math.min(conjunto, estado.valor(i)));
            int meio = Math.max(0, Math.min(3, estado.valor(8 + i)));
            PainelDivinoHud.texto(graphics, fonte, Component.m_237115_("hud.dragonminez.divino.bioandroid." + LETRA[i] + ".letra"), bx, yLetras,
                    dobra ? ABERTO : COR[i], parcial);
            int sx = bx + 8;
            // Total bar width is the segments plus the gaps between them, e.g. 5 × (4 + 1) - 1 =
            // 24.
            int larguraBomba = conjunto * (px + 1) - 1;
            if (dobra) {
                // The outline is 9px tall so it wraps the 7px bar with 1px above and below.
                contorno(graphics, sx - 1, yLetras - 1, larguraBomba + 2, 9, PainelDivinoHud.cor(ABERTO, parcial));
            }
            for (int segmento = 0; segmento < conjunto; segmento++) {
                int ox = sx + segmento * (px + 1);
                // The backdrop is painted first so that a partial fill leaves the top of its
                // segment dark.
                graphics.m_280509_(ox, yLetras, ox + px, yLetras + 7, PainelDivinoHud.cor(APAGADO, parcial));
                // Only the segment right after the last full one can show a fraction. With meio 2
                // it fills round(7 × 2 / 4) = 4px up from the bottom.
                if (segmento < meios) {
                    // While locked, full segments turn gold instead of the bar colour.
                    graphics.m_280509_(ox, yLetras, ox + px, yLetras + 7, PainelDivinoHud.cor(bloqueado ? 0xFFE3A0 : COR[i], parcial));
                } else if (segmento == meios && meio > 0) {
                    /** Segmento seguinte parcialmente cheio, em quartos. */
                    graphics.m_280509_(ox, yLetras + 7 - Math.round(7 * meio / 4F), ox + px, yLetras + 7, PainelDivinoHud.cor(PARCIAL, parcial));
                }
            }
            /** Linha acima da barra marca o indice de pulso. */
            if (i == pulsoIdx) {
                // The pulse line runs 1px above the bar, across its whole width.
                graphics.m_280509_(sx, yLetras - 2, sx + larguraBomba, yLetras - 1, PainelDivinoHud.cor(0xFFFFFF, parcial));
            }
            /** Traco abaixo do primeiro segmento marca o indice de recarga parcial. */
            if (i == parcialIdx && !bloqueado) {
                // The partial marker sits under the first segment only and is hidden while locked.
                graphics.m_280509_(sx, yLetras + 8, sx + px, yLetras + 9, PainelDivinoHud.cor(0x9A9A9A, parcial));
            }
        }
        // The dom line starts at y + 21, below the bars and the marker under them, which reach y +
        // 20.
        PainelDivinoHud.linhaDom(graphics, fonte, x, y + 21, estado, parcial);
    }

    /**
     * A padlock 7px wide and 8px tall: two 1px shackle posts joined on top, over a solid 7 × 5
     * body.
     */
    private static void cadeado(GuiGraphics graphics, int x, int y, float parcial) {
        int dourado = PainelDivinoHud.cor(0xFFE3A0, parcial);
        graphics.m_280509_(x + 1, y, x + 6, y + 1, dourado);
        graphics.m_280509_(x + 1, y, x + 2, y + 4, dourado);
        graphics.m_280509_(x + 5, y, x + 6, y + 4, dourado);
        graphics.m_280509_(x, y + 3, x + 7, y + 8, dourado);
    }

    /** Contorno de 1px ao redor de um bloco. */
    private static void contorno(GuiGraphics graphics, int x, int y, int w, int h, int cor) {
        // Top, bottom, left and right edges, each 1px thick. The corners are painted twice.
        graphics.m_280509_(x, y, x + w, y + 1, cor);
        graphics.m_280509_(x, y + h - 1, x + w, y + h, cor);
        graphics.m_280509_(x, y, x + 1, y + h, cor);
        graphics.m_280509_(x + w - 1, y, x + w, y + h, cor);
    }
}
