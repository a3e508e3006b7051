/*
 * Draws the human race panel, which PainelHumanoRegistro registers at client setup. Timers
 * falta(0..5) drive six slots on a hexagon; a slot is alive while its timer is above zero, and an
 * edge lights when both ends are alive. While timer 6 runs, a dashed ring rotates around the
 * hexagon and a text column shows the countdown; otherwise it shows a count from slot 10 and an
 * optional warning. Recent human events from DivinoCliente.ultimoEvento add short flashes.
 */
package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Painel do cliente Humano Divino: seis slots num hexagono ligados por arestas que acendem quando os
 * dois vizinhos estao vivos; durante o ciclo completo um anel gira em volta e os eventos ganham acento
 * passageiro. Le apenas {@link PacoteEstado} e {@link DivinoCliente}.
 */
final class PainelHumano implements PainelDivino {
    private static final int PEROLA = 0xF4F1EA;
    private static final int NANQUIM = 0x2A2224;
    private static final int BORDA = 0x4A3A3E;
    private static final int BRASA = 0xE0503C;
    private static final int OURO = 0xFFD9A0;
    private static final int ALERTA = 0xFFB070;
    private static final int CINZA = 0x9A9A9A;
    private static final int ARESTA = 0x9C9890;

    /**
     * Hexagon radius, plus the larger radius of the rotating ring.
     */
    private static final int RAIO = 11;
    private static final int ANEL = 13;
    /**
     * Slots blink during their final 2000 ms, and event accents last 350 ms after the event time.
     */
    private static final int PISCA_MS = 2000;
    private static final int EVENTO_MS = 350;

    @Override
    public void desenhar(GuiGraphics g, Font f, int x, int y, int w, int h,
                         PacoteEstado estado, float a) {
        long agora = DivinoCliente.agora();
        int cx = x + 15, cy = y + 15;
        boolean completa = DivinoCliente.falta(6) > 0;
        boolean perfeita = estado.bit(7, 0);
        boolean aviso = estado.bit(7, 2);
        int prontoCompleto = estado.valor(10);
        int maxProntos = Math.max(2, estado.valor(11));

        DivinoCliente.Evento ev = DivinoCliente.ultimoEvento();
        // Only events tagged human and younger than EVENTO_MS count.
        boolean evento = ev != null && "human".equals(ev.raca())
                && agora - ev.emMs() < EVENTO_MS;

        int[] px = new int[6], py = new int[6];
        boolean[] vivo = new boolean[6];
        for (int s = 0; s < 6; s++) {
            // Angles start at the top (-90°) and step 60°. With y growing downward, s = 1 lands at
            // -30°: cx + 10 and cy + round(-5.5) = cy - 5.
            double ang = Math.toRadians(-90 + 60 * s);
            px[s] = cx + (int) Math.round(RAIO * Math.cos(ang));
            py[s] = cy + (int) Math.round(RAIO * Math.sin(ang));
            vivo[s] = DivinoCliente.falta(s) > 0;
        }

        for (int s = 0; s < 6; s++) {
            // Connects each slot to the next, wrapping slot 5 back to 0.
            int t = (s + 1) % 6;
            int spoke = (vivo[s] && vivo[t]) ? ARESTA : NANQUIM;
            // j from 1 to 6 places six dots strictly between the endpoints, using integer
            // division.
            for (int j = 1; j < 7; j++) {
                ponto(g, px[s] + (px[t] - px[s]) * j / 7,
                        py[s] + (py[t] - py[s]) * j / 7, 1, spoke, a);
            }
        }

        for (int s = 0; s < 6; s++) {
            long falta = DivinoCliente.falta(s);
            // Toggles every 160 ms. The blink paints the inner square in the border color, which
            // hides it.
            boolean piscando = vivo[s] && falta < PISCA_MS
                    && (agora / 160L) % 2L == 0;
            int anelCor = !vivo[s] ? NANQUIM : completa ? OURO : PEROLA;
            // Order matters: the 5 px border first, then the 3 px inner square on top.
            ponto(g, px[s], py[s], 5, BORDA, a);
            ponto(g, px[s], py[s], 3, piscando ? BORDA : anelCor, a);

            // Codes 100 and 101 flash bars above and below slot valorA, white for 100 and BRASA
            // for 101.
            if (evento && ev.valorA() == s && (ev.codigo() == 100 || ev.codigo() == 101)) {
                int flash = ev.codigo() == 100 ? 0xFFFFFF : BRASA;
                g.m_280509_(px[s] - 3, py[s] - 3, px[s] + 4, py[s] - 2,
                        PainelDivinoHud.cor(flash, a));
                g.m_280509_(px[s] - 3, py[s] + 3, px[s] + 4, py[s] + 4,
                        PainelDivinoHud.cor(flash, a));
            }
        }

        if (completa) {
            int segs = 28;
            int arco = 4;
            // Advances one segment every 90 ms, so a full turn takes 2520 ms. The segments skipped
            // at 407 form a 4-segment gap that moves with it.
            int giro = (int) ((agora / 90L) % segs);
            // Codes 102 and 103 turn the whole ring white while the event lasts.
            boolean brilhoEvento = evento
                    && (ev.codigo() == 102 || ev.codigo() == 103);
            for (int i = 0; i < segs; i++) {
                if (((i + giro) % segs) < arco) continue;
                double ang = 2 * Math.PI * i / segs;
                ponto(g, cx + (int) Math.round(ANEL * Math.cos(ang)),
                        cy + (int) Math.round(ANEL * Math.sin(ang)),
                        2, brilhoEvento ? 0xFFFFFF : BRASA, a);
            }
        }

        int tx = x + 34;
        if (completa) {
            int segundos = (int) Math.ceil(DivinoCliente.falta(6) / 1000.0);
            PainelDivinoHud.texto(g, f, Component.m_237110_(
                    "hud.dragonminez.divino.humano.completa", new Object[]{segundos}),
                    tx, y, OURO, a);
            PainelDivinoHud.texto(g, f, Component.m_237115_(perfeita
                            ? "hud.dragonminez.divino.humano.perfeita"
                            : "hud.dragonminez.divino.humano.perfeita_usada"),
                    tx, y + 10, perfeita ? PEROLA : CINZA, a);
        } else {
            PainelDivinoHud.texto(g, f, Component.m_237110_(
                    "hud.dragonminez.divino.humano.roda", new Object[]{prontoCompleto}),
                    tx, y, prontoCompleto >= 4 ? OURO : PEROLA, a);
            // The range check keeps ARTES[valor(8) - 1] within bounds; slot 9 is the second format
            // argument.
            if (aviso && estado.valor(8) > 0 && estado.valor(8) <= 6) {
                boolean pisca = (agora / 220L) % 2L == 0;
                PainelDivinoHud.texto(g, f, Component.m_237110_(
                                "hud.dragonminez.divino.humano.aviso",
                                new Object[]{Component.m_237115_(
                                        "hud.dragonminez.divino.humano.arte." + ARTES[estado.valor(8) - 1]),
                                        estado.valor(9)}),
                        tx, y + 10, pisca ? ALERTA : BRASA, a);
            } else if (estado.bit(7, 1)) {
                PainelDivinoHud.texto(g, f, Component.m_237115_(
                        "hud.dragonminez.divino.humano.chamado"), tx, y + 10, CINZA, a);
            }
        }
        PainelDivinoHud.linhaDom(g, f, tx, y + 21, estado, a);
    }

    private static final String[] ARTES = {"punho", "golpe", "sopro", "onda", "passo", "guarda"};

    /**
     * Draws a square of side tamanho centered by floor(tamanho / 2). Size 5 spans x-2 to x+3, and
     * size 2 spans x-1 to x+1.
     */
    private static void ponto(GuiGraphics g, int x, int y, int tamanho, int cor, float a) {
        int r = tamanho / 2;
        g.m_280509_(x - r, y - r, x - r + tamanho, y - r + tamanho,
                PainelDivinoHud.cor(cor, a));
    }
}
