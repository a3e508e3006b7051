package com.dragonminez.champions.divino.cliente;

import com.dragonminez.champions.divino.rede.PacoteEstado;

import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Painel do androide: tres trilhos segmentados (ataque, blindagem, propulsao) e, a direita,
 *  o estado do dom e do reinicio. */
final class PainelAndroide implements PainelDivino {

    /** Ataque, Blindagem, Propulsao. */
    private static final int[] COR = {0xFF8A2E, 0xF2E6C8, 0xFFC857};
    private static final String[] ROTULO = {
            "hud.dragonminez.divino.android.ataque",
            "hud.dragonminez.divino.android.blindagem",
            "hud.dragonminez.divino.android.propulsao"};
    /** Largura de cada trilho. */
    private static final int COL_W = 24;
    /** Respiro entre colunas: 24 de coluna + 3 = passo de 27. */
    private static final int GAP = 3;
    private static final int SEG_H = 4;
    private static final int SEG_GAP = 1;
    /** Segmento vazio. */
    private static final int VAZIO = 0x2A2224;

    @Override
    public void desenhar(GuiGraphics g, Font f, int x, int y, int w, int h, PacoteEstado e, float p) {
        // Tier count is clamped to 1..8, so a rail always has at least one segment and is at most
        // 8*4 + 7*1 = 39px tall.
        int tiers = Math.max(1, Math.min(8, e.valor(3)));
        boolean reinicio = e.bit(15, 3);
        long agora = DivinoCliente.agora();
        // Oscillates between 0 and 1 with a period of about 2π*110 ≈ 691ms; it drives the pulse of
        // flowing rails.
        float respira = 0.5F + 0.5F * (float) Math.sin(agora / 110.0);
        int base = y + h - 1;

        /** Recarga em curso: tempo restante e trilho que recarrega (1-based no pacote). */
        long gcd = DivinoCliente.falta(4);
        // Slot 5 is 1-based, so 0 becomes -1, matches no rail, and no recharge fill is drawn.
        int recarregando = e.valor(5) - 1;
        DivinoCliente.Evento evento = DivinoCliente.ultimoEvento();
        // With no event or an event from another race, MAX_VALUE keeps the 260ms highlight check
        // false.
        long desdeAcao = evento != null && "android".equals(evento.raca())
                ? agora - evento.emMs() : Long.MAX_VALUE;

        for (int i = 0; i < 3; i++) {
            // The column step is 27px, so the rails start at x, x+27 and x+54.
            int x0 = x + i * (COL_W + GAP);
            int carga = Math.max(0, Math.min(tiers, e.valor(i)));
            /** Trilho com a flag ligada pulsa em direcao ao branco. */
            boolean flui = e.bit(15, i);
            int cor = reinicio ? mistura(COR[i], 0x3A3034, 0.65F) : COR[i];

            /** Nome do trilho: cinza quando descarregado. */
            PainelDivinoHud.texto(g, f, Component.m_237115_(ROTULO[i]), x0, y,
                    carga == 0 ? 0x8A8A8A : cor, p);

            // Top of the highest segment, used for the frame; with 3 tiers that is base - (12 + 2)
            // = base - 14.
            int topoNodo = base - (tiers * SEG_H + (tiers - 1) * SEG_GAP);
            for (int t = 0; t < tiers; t++) {
                // Segments stack upward from base; t = 0 sits at base-4 and each tier adds 5px.
                int ySeg = base - SEG_H - t * (SEG_H + SEG_GAP);
                if (t < carga) {
                    int chapa = flui ? mistura(cor, 0xFFFFFF, 0.55F * respira) : cor;
                    g.m_280509_(x0, ySeg, x0 + COL_W, ySeg + SEG_H, PainelDivinoHud.cor(chapa, p));
                } else {
                    g.m_280509_(x0, ySeg, x0 + COL_W, ySeg + SEG_H, PainelDivinoHud.cor(VAZIO, p));
                    /** Primeiro segmento vazio do trilho em recarga: enche de baixo pra cima
                     *  conforme o tempo restante em relacao ao total. */
                    if (t == carga && i == recarregando && gcd > 0L) {
                        // The fill height is SEG_H*(1 - remaining/total), at least 1px. For
                        // example, 500 of 2000 ms gives round(4*0.75) = 3px. The total is floored
                        // at 1, and the ratio is capped at 1.
                        g.m_280509_(x0, ySeg + SEG_H
                                        - Math.max(1, Math.round(SEG_H * (1.0F - Math.min(1.0F, gcd
                                        / (float) Math.max(1, e.valor(6))))))
                                , x0 + COL_W, ySeg + SEG_H, PainelDivinoHud.cor(cor, p * 0.8F));
                    }
                }
            }

            /** Moldura de destaque: recarga especial dos trilhos 1 e 2, ou acao recente da raca. */
            boolean brandoReinicio = i == 1 && DivinoCliente.falta(12) > 0
                    || i == 2 && DivinoCliente.falta(13) > 0;
            // && binds tighter than ||: code 101 highlights every rail, 102 only rail 0, and 103
            // only rail 1. The action highlight fades linearly, so at 130ms the alpha is p*0.5.
            boolean brandoAcao = desdeAcao < 260L && evento != null
                    && (evento.codigo() == 101
                    || evento.codigo() == 102 && i == 0
                    || evento.codigo() == 103 && i == 1);
            if (brandoReinicio || brandoAcao) {
                moldura(g, x0 - 1, topoNodo - 1, COL_W + 2, base - topoNodo + 2,
                        brandoReinicio ? mistura(COR[i], 0xFFFFFF, 0.6F) : 0xFFFFFF,
                        brandoReinicio ? p : p * (1.0F - (float) desdeAcao / 260.0F));
            }
        }

        /** Marcador no canto do primeiro trilho quando a flag 5 esta ligada e ha carga. */
        if (e.bit(15, 5) && e.valor(0) > 0) {
            g.m_280509_(x + COL_W - 3, y + 2, x + COL_W, y + 5,
                    PainelDivinoHud.cor(0xFFE3A0, p));
        }

        /** Coluna direita: cooldown do dom e, em reinicio, o tempo ou o bonus pendente. */
        int xCmd = x + COL_W * 3 + GAP * 3 + 2;
        long domMs = DivinoCliente.domFaltaMs();
        // With no kit this shows "--". On cooldown it shows whole seconds rounded up (1200ms gives
        // "2s"); otherwise it shows the key name.
        PainelDivinoHud.texto(g, f, e.kit() < 1
                ? Component.m_237113_("--")
                : domMs > 0 ? Component.m_237113_((int) Math.ceil(domMs / 1000.0) + "s")
                : DomTecla.DOM.m_90863_(), xCmd, y, e.kit() >= 1 && domMs <= 0
                ? 0xFFE3A0 : 0x9A9A9A, p);
        if (reinicio) {
            PainelDivinoHud.texto(g, f, Component.m_237115_("hud.dragonminez.divino.android.reinicio"),
                    xCmd, y + 10, 0xE0503C, p);
            // Locale.ROOT keeps a dot as the decimal separator. Once the time is up, the pending
            // bonus is shown instead, floored at 0.
            long faltaR = DivinoCliente.falta(8);
            PainelDivinoHud.texto(g, f, faltaR > 0
                            ? Component.m_237113_(String.format(Locale.ROOT, "%.1f", faltaR / 1000.0))
                            : Component.m_237113_("+" + Math.max(0, e.valor(9))),
                    xCmd, y + 20, 0xC8C8C8, p);
        } else if (e.valor(7) > 0) {
            PainelDivinoHud.texto(g, f, Component.m_237113_(">" + e.valor(7)),
                    xCmd, y + 20, 0xC8C8C8, p);
        }
    }

    /** Moldura de 1px ao redor de um trilho. */
    private static void moldura(GuiGraphics g, int x, int y, int w, int h, int corCrua, float p) {
        // Four 1px strips: top, bottom, left and right. The corners are painted twice.
        int cor = PainelDivinoHud.cor(corCrua, p);
        g.m_280509_(x, y, x + w, y + 1, cor);
        g.m_280509_(x, y + h - 1, x + w, y + h, cor);
        g.m_280509_(x, y, x + 1, y + h, cor);
        g.m_280509_(x + w - 1, y, x + w, y + h, cor);
    }

    /** Mistura linear RGB; 'a' puxa na direcao de 'b'. */
    static int mistura(int a, int b, float t) {
        // t is clamped to 0..1 so each channel stays within 0..255. The result has no alpha byte.
        // For example, mistura(0xFF8A2E, 0xFFFFFF, 0.5) = 0xFFC597.
        t = Math.max(0, Math.min(1, t));
        return Math.round(((a >> 16 & 255) * (1 - t) + (b >> 16 & 255) * t)) << 16
                | Math.round(((a >> 8 & 255) * (1 - t) + (b >> 8 & 255) * t)) << 8
                | Math.round(((a & 255) * (1 - t) + (b & 255) * t));
    }
}
