package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Painel do cliente Grays: segmentos de carga, o proximo segmento subindo conforme o bloco 2 e um indicador do Dom.
 * So consome o {@link PacoteEstado} e o {@link DivinoCliente}.
 */
final class PainelGrays implements PainelDivino {

    @Override
    public void desenhar(GuiGraphics g, Font f, int x, int y, int w, int h, PacoteEstado estado, float a) {
        int carga = estado.valor(0);
        // Clamped to 1..10 segments.
        int segs = Math.max(1, Math.min(10, estado.valor(1)));
        boolean escudo = estado.bit(4, 1);
        boolean zangado = estado.bit(4, 2);
        boolean zangadoBloqueia = estado.bit(4, 3);

        PainelDivinoHud.texto(g, f, Component.m_237115_("hud.dragonminez.divino.raca.grays"), x, y, escudo ? 0xFFB070 : 0xFFFFFF, a);
        // --- barra de segmentos: cheios ate a carga, o seguinte sobe enquanto o bloco 2 corre ---
        int sw = 12;
        int gap = 3;
        int bx = x;
        int by = y + 11;
        long faltaTarefa = DivinoCliente.falta(2);
        for (int i = 0; i < segs; i++) {
            int ix = bx + i * (sw + gap);
            g.m_280509_(ix, by, ix + sw, by + 7, PainelDivinoHud.cor(0x2A2224, a));
            // Full segments are counted from carga. Only the next segment rises.
            if (i < carga) {
                g.m_280509_(ix, by, ix + sw, by + 7, PainelDivinoHud.cor(zangado ? 0xFFD08A : 0xFF6B4A, a));
            } else if (i == carga && faltaTarefa > 0) {
                // Rises over the last 2000 ms. For example, 500 ms remaining gives round(7 * 0.75)
                // = 5 px. Anything above 2000 gives 0.
                int nivel = Math.round(7 * (1f - Math.min(1f, faltaTarefa / 2000f)));
                g.m_280509_(ix, by + 7 - nivel, ix + sw, by + 7, PainelDivinoHud.cor(0x8A3A2C, a));
            }
        }
        int dx = x + w - 10;
        // The white zangadoBloqueia state overrides the cooldown colour.
        g.m_280509_(dx, by, dx + 9, by + 7, PainelDivinoHud.cor(zangadoBloqueia ? 0xFFFFFF : (DivinoCliente.domFaltaMs() > 0 ? 0x555555 : 0xFFE3A0), a));
        PainelDivinoHud.linhaDom(g, f, x, y + 21, estado, a);
    }

}
