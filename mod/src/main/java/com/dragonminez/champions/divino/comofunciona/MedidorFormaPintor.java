/*
 * Draws one card with a live demo meter for a form. The card has a title, the form's name if it
 * fits, an animated meter picked by the form's meter key, the first description line wrapped to
 * the card, and a demo caption at the bottom. Every meter is driven by one phase from 0 to 1,
 * taken from the page state's clock and repeating each cycle. Each helper gets the same meter
 * origin, width, phase and colour. The numbers bundle of the view supplies the limits each meter
 * shows.
 */
package com.dragonminez.champions.divino.comofunciona;

import com.dragonminez.champions.sagarof.cliente.como.MedidorII;
import com.dragonminez.champions.sagarof.cliente.como.PaginaII;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

/** Cada forma tem seu proprio medidor vivo. Oito segundos valem para todas. */
public final class MedidorFormaPintor {
    /**
     * Cycle length that the phase is measured against. roda and segmentos scale it by 3 and 1.2,
     * so their simulated time runs longer than one real cycle.
     */
    static final long CICLO_MS = 8000L;

    /**
     * Only static drawing helpers; no instances.
     */
    private MedidorFormaPintor() {}

    static void desenhar(Pincel pincel, PaginaFormaPintor.Vista vista, int x, int y, int largura, int altura,
                         int cor, int corBase, PaginaFormaPintor.Estado estado) {
        ComoFuncionaTextos textos = vista.t();
        PaginaFormaPintor.cartao(pincel, x, y, largura, altura, corBase,
                PaginaFormaPintor.dentro(estado, x, y, largura, altura));
        pincel.texto(textos.t("comofunciona.ui.medidor"), x + 8, y + 6,
                SintoniaCores.clarear(corBase, 0.25F), false, 0);
        // A null resource name becomes an empty string, which has zero width, so nothing visible
        // is drawn on the right.
        String nome = vista.forma().recurso().nome() == null ? "" : textos.t(vista.forma().recurso().nome());
        int larguraNome = pincel.largura(nome);
        // The name is drawn only if it fits right of the title, keeping 8 px margins and an 8 px
        // gap. For example, with width 200 and a title 60 px wide, names up to 124 px are shown.
        if (larguraNome <= largura - 16 - pincel.largura(textos.t("comofunciona.ui.medidor")) - 8) {
            pincel.texto(nome, x + largura - 8 - larguraNome, y + 6, 0xFFE4EDF3, false, 0);
        }

        // The phase is the clock modulo the cycle: at 12000 ms it is 4000/8000 = 0.5. In reduced
        // mode it is frozen at 0.62, so each meter shows a fixed, partly filled state.
        float fase = estado.reduzido() ? 0.62F : (float) ((estado.agora() % CICLO_MS) / (double) CICLO_MS);
        // The meter area is inset 10 px on each side and starts 20 px below the card top, under
        // the title row.
        int bx = x + 10;
        int by = y + 20;
        int bw = largura - 20;
        int alturaMedidor = 46;
        ComoFuncionaNumeros numeros = vista.n();
        // A null meter key becomes "", so it falls to the default plain bar. An unknown key does
        // the same.
        switch (vista.forma().medidor() == null ? "" : vista.forma().medidor()) {
            case "chama_brasa" -> chamaBrasa(pincel, numeros, bx, by, bw, fase, cor);
            case "roda" -> roda(pincel, numeros, bx, by, bw, alturaMedidor, fase, cor);
            case "celulas" -> celulas(pincel, numeros, bx, by, bw, alturaMedidor, fase, cor);
            // Orbs start at the rounded initial count and use square pips. Instinct starts from
            // zero and uses diamonds.
            case "orbes" -> pips(pincel, numeros, bx, by, bw,
                    (int) numeros.valor("orbesMax"), (int) Math.round(numeros.valor("orbesIniciais")),
                    fase, cor, true);
            case "tensao" -> tensao(pincel, numeros, bx, by, bw, fase, cor);
            case "trilhas" -> trilhas(pincel, numeros, bx, by, bw, alturaMedidor, fase, cor);
            case "bolha" -> bolha(pincel, numeros, bx, by, bw, alturaMedidor, fase, cor);
            case "instinto" -> pips(pincel, numeros, bx, by, bw,
                    (int) numeros.valor("instintoMax"), 0, fase, cor, false);
            case "selos" -> selos(pincel, numeros, bx, by, bw, alturaMedidor, fase, cor);
            case "firmeza" -> segmentos(pincel, numeros, bx, by, bw, fase, cor);
            case "ii" -> MedidorII.desenhar(pincel, vista.forma().raca(), bx, by, bw, alturaMedidor, fase, cor);
            default -> barra(pincel, bx, by + 14, bw, 8, fase, cor);
        }

        // Description text starts 6 px below the 46 px meter area.
        int yLinhas = by + alturaMedidor + 6;
        List<ComoFunciona.Linha> linhas = vista.forma().recurso().linhas();
        // Only the first resource line is used. For the "ii" meter, the legend from PaginaII
        // replaces it, but only when the resource has at least one line.
        if (!linhas.isEmpty()) {
            List<String> quebradas = PaginaFormaPintor.quebrarRico(pincel,
                    "ii".equals(vista.forma().medidor()) ? PaginaII.legenda(vista) :
                            PaginaFormaPintor.texto(textos, numeros, linhas.get(0)), largura - 16);
            // The wrapped lines are drawn only when all of them fit, at 10 px each, above a 12 px
            // footer band. Otherwise none of them are drawn.
            if (yLinhas + quebradas.size() * 10 - 2 <= y + altura - 12) {
                // rico returns a flag that is passed into the next call, so its state carries from
                // one wrapped line to the next.
                boolean primeira = false;
                for (String linha : quebradas) {
                    primeira = PaginaFormaPintor.rico(pincel, linha, x + 8, yLinhas, 0xFF8C9DAC, 0xFFEBC568, primeira);
                    yLinhas += 10;
                }
            }
        }

        String demo = textos.t("ii".equals(vista.forma().medidor()) ? "sagaui.cf.medidor.demo"
                : "comofunciona.ui.medidor.demo");
        // The demo caption is skipped when it is wider than the card minus its 8 px margins.
        if (pincel.largura(demo) <= largura - 16) {
            pincel.texto(demo, x + 8, y + altura - 11,
                    SintoniaCores.alfa(0xFF8C9DAC, 0.6F), false, 0);
        }
    }

    /**
     * Two stacked bars. The upper one counts the flame time down as 1 - phase. The lower one fills
     * embers at 1.15 × phase, capped at 1, so it is full near phase 0.87. A tick marks the minimum
     * embers and is gold once reached, red before. Example: max 10, minimum 4, phase 0.3 gives
     * fraction 0.345, label "3 / 10", and a red tick.
     */
    private static void chamaBrasa(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                                   float fase, int cor) {
        double segundosMax = numeros.valor("chamaMaxMs") / 1000.0;
        // Floored at 1 so the minimum-marker division below cannot divide by zero.
        double brasaMax = Math.max(1.0, numeros.valor("brasaMax"));
        double brasaMinima = numeros.valor("brasaMinima");
        float restante = 1.0F - fase;
        rotulo(pincel, numeros.segundos(segundosMax * restante), x + largura, y, 0xFFE4EDF3);
        barra(pincel, x, y + 9, largura, 7, restante, 0xFFFF5A3C);
        float fracao = Math.min(1.0F, fase * 1.15F);
        rotulo(pincel, numeros.num(Math.floor(brasaMax * fracao), 0) + " / " + numeros.num(brasaMax, 0),
                x + largura, y + 22, 0xFFE4EDF3);
        barra(pincel, x, y + 31, largura, 7, fracao, 0xFFFF9B3D);
        // The marker is clamped to the bar's end when the minimum is larger than the maximum.
        int xMin = x + (int) Math.round(largura * Math.min(1.0, brasaMinima / brasaMax));
        pincel.fill(xMin, y + 29, xMin + 1, y + 40, fracao * brasaMax >= brasaMinima ? 0xFFEBC568 : 0xFFE58A80);
        pincel.texto(numeros.num(brasaMinima, 0), xMin + 2, y + 21,
                fracao * brasaMax >= brasaMinima ? 0xFFEBC568 : 0xFFE58A80, false, 0);
    }

    /**
     * Simulates three cycles of time. The whole points earned appear in the ring's centre, and the
     * ring's 24 ticks light up as progress toward the next point. Example: pontoMs 5000 and phase
     * 0.5 give 12000 ms, which is 2 points plus 0.4 of a point, so round(9.6) = 10 ticks are lit.
     */
    private static void roda(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura, int altura,
                             float fase, int cor) {
        double pontoMs = Math.max(1.0, numeros.valor("pontoMs"));
        double tempo = fase * CICLO_MS * 3.0F;
        int pontos = (int) (tempo / pontoMs);
        float fracao = (float) ((tempo % pontoMs) / pontoMs);
        int cx = x + 24;
        int cy = y + altura / 2;
        int raio = 18;
        int pontosTotal = 24;
        for (int k = 0; k < pontosTotal; k++) {
            // Ticks start at the top (-π/2) and, with screen y pointing down, advance clockwise.
            double ang = -Math.PI / 2.0 + k * 2 * Math.PI / pontosTotal;
            int acesa = k < Math.round(fracao * pontosTotal) ? 1 : 0;
            pincel.linha(cx + (float) Math.cos(ang) * (raio - 5), cy + (float) Math.sin(ang) * (raio - 5),
                    cx + (float) Math.cos(ang) * raio, cy + (float) Math.sin(ang) * raio,
                    2.2F, acesa != 0 ? cor : 0xFF2A3A48);
        }
        pincel.texto(String.valueOf(pontos), cx, cy - 3, 0xFFEBC568, false, 1);
        pincel.texto("+1 / " + numeros.segundos(pontoMs / 1000.0), x + 52, y + altura / 2 - 3,
                0xFFE4EDF3, false, 0);
    }

    /**
     * Shows three columns of cells. Each quarter of the cycle picks one of four preset splits.
     */
    private static void celulas(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                                int altura, float fase, int cor) {
        int total = (int) Math.round(numeros.valor("celulasTotal"));
        int porSistema = Math.max(1, (int) Math.round(numeros.valor("celulasPorSistemaMax")));
        int[][] grade = {{2, 2, 2}, {4, 1, 1}, {1, 4, 1}, {1, 1, 4}};
        int[] ativas = grade[(int) (fase * grade.length) % grade.length];
        // A preset is used only when it sums to the configured total. Otherwise the total is split
        // evenly, with the remainder going to the first columns, so 7 becomes 3, 2, 2.
        if (ativas[0] + ativas[1] + ativas[2] != total) {
            ativas = new int[]{total / 3 + (total % 3 > 0 ? 1 : 0), total / 3 + (total % 3 > 1 ? 1 : 0), total / 3};
        }
        int[] cores = {0xFFFF7A5C, 0xFF7FC8FF, 0xFFB9F27C};
        int colW = largura / 3;
        // Cell width is twice the per-row height share, capped at 14 px. For example, a 46 px
        // height with 4 rows gives 40/4×2 = 20, so 14 is used.
        int larg = Math.min(14, (altura - 6) / Math.max(1, porSistema) * 2);
        for (int col = 0; col < 3; col++) {
            int cx = x + col * colW + colW / 2 - larg / 2;
            for (int linha = 0; linha < porSistema; linha++) {
                // Rows stack upward from the bottom, each at least 6 px above the last.
                int cy = y + altura - 4 - (linha + 1) * Math.max(6, (altura - 4) / porSistema);
                int acesa = linha < Math.min(porSistema, ativas[col]) ? 1 : 0;
                pincel.plate(cx, cy, larg, Math.max(4, (altura - 4) / porSistema - 2), 1,
                        acesa != 0 ? cores[col] : 0xFF1C2A36);
            }
        }
        rotulo(pincel, "" + total, x + largura, y - 1, 0xFFEBC568);
    }

    /**
     * total is clamped to 1..12. The lit count climbs from inicial to total, and each of the total
     * − inicial + 1 states gets an equal share of the cycle. Example: total 5, inicial 2, phase
     * 0.5 gives 2 + floor(2) = 4 lit.
     */
    private static void pips(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                             int maximo, int inicial, float fase, int cor, boolean quadrado) {
        int total = Math.max(1, Math.min(12, maximo));
        int ativos = Math.min(total, inicial + (int) Math.floor(fase * (total - inicial + 1)));
        // Pip pitch is capped at 22 px, and pip size is the pitch minus 4, capped at 14. The row
        // is centred in the width.
        int passo = Math.min(22, largura / total);
        int tam = Math.min(14, passo - 4);
        int x0 = x + (largura - passo * total) / 2 + (passo - tam) / 2;
        int y0 = y + 14;
        for (int k = 0; k < total; k++) {
            int px = x0 + k * passo;
            int acesa = k < ativos ? 1 : 0;
            if (acesa != 0) {
                pincel.halo(px + tam / 2.0F, y0 + tam / 2.0F, tam * 0.9F, tam * 0.9F, cor, 0.25F);
            }
            if (quadrado) {
                pincel.plate(px, y0, tam, tam, tam / 3, acesa != 0 ? cor : 0xFF1C2A36);
                if (acesa != 0) {
                    pincel.fill(px + 2, y0 + 2, px + 4, y0 + 4, SintoniaCores.clarear(cor, 0.6F));
                }
            } else {
                PaginaFormaPintor.losangoGrande(pincel, px + tam / 2.0F, y0 + tam / 2.0F, tam / 2.0F,
                        acesa != 0 ? cor : 0xFF1C2A36);
            }
        }
        pincel.texto(ativos + " / " + total, x + largura / 2.0F, y0 + tam + 6,
                ativos == total ? 0xFFEBC568 : 0xFFE4EDF3, false, 1);
    }

    /**
     * Zone thresholds are read on a 0–100 scale. The gold band runs from the golden value to the
     * critical value, and red runs from there to the bar's end.
     */
    private static void tensao(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                               float fase, int cor) {
        double dourada = numeros.valor("zonaDourada");
        double critica = numeros.valor("zonaCritica");
        double escala = 100.0;
        int yBarra = y + 16;
        int altura = 10;
        pincel.plate(x, yBarra, largura, altura, 2, 0xC0101820);
        int xDourada = x + (int) Math.round(largura * dourada / escala);
        int xCritica = x + (int) Math.round(largura * critica / escala);
        pincel.fill(xDourada, yBarra + 1, xCritica, yBarra + altura - 1,
                SintoniaCores.alfa(0xFFEBC568, 0.30F));
        pincel.fill(xCritica, yBarra + 1, x + largura - 1, yBarra + altura - 1,
                SintoniaCores.alfa(0xFFE58A80, 0.35F));
        // A cosine ease moves the cursor out to 98% of the width at phase 0.5 and back to 0 at the
        // cycle's ends.
        float pos = (float) (0.5 - 0.5 * Math.cos(fase * Math.PI * 2.0)) * 0.98F;
        int xCursor = x + Math.round(largura * pos);
        pincel.fill(xCursor - 1, yBarra - 3, xCursor + 1, yBarra + altura + 3, 0xFFFFFFFF);
        pincel.texto(numeros.num(dourada, 0), xDourada, yBarra + altura + 4, 0xFFEBC568, false, 1);
        pincel.texto(numeros.num(critica, 0), xCritica, yBarra + altura + 4, 0xFFE58A80, false, 1);
        // The readout turns red at or above the critical value, gold at or above the golden value,
        // and is pale otherwise.
        rotulo(pincel, numeros.num(Math.round(pos * escala), 0), x + largura, y + 2,
                pos * escala >= critica ? 0xFFE58A80 : pos * escala >= dourada ? 0xFFEBC568 : 0xFFE4EDF3);
    }

    /**
     * The overall level runs from 0 to totalMax over the cycle and is split across three tracks,
     * each capped at nivelMax. The first track takes at most half the level, rounded up. Example:
     * level 5 with nivelMax 3 gives 3 on the first track, 2 on the second and 0 on the third.
     */
    private static void trilhas(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                                int altura, float fase, int cor) {
        int nivelMax = Math.max(1, (int) Math.round(numeros.valor("nivelMaxTrilha")));
        int totalMax = Math.max(1, (int) Math.round(numeros.valor("niveisTotalMax")));
        int nivelAtual = Math.min(totalMax, (int) Math.floor(fase * (totalMax + 1)));
        int[] cores = {0xFFFF7A5C, 0xFF7FC8FF, 0xFFB9F27C};
        int espaco = Math.max(10, (altura - 8) / 3);
        int restante = nivelAtual;
        for (int t = 0; t < 3; t++) {
            int ativos = Math.min(nivelMax, t == 0 ? Math.min(restante, (nivelAtual + 1) / 2) : restante);
            restante -= ativos;
            int ty = y + t * espaco + 2;
            pincel.fill(x, ty + 3, x + 6, ty + 5, cores[t]);
            for (int n = 0; n < nivelMax; n++) {
                // Level slots are 18 px wide on a 22 px pitch, starting 12 px right of the track's
                // colour tick.
                pincel.plate(x + 12 + n * 22, ty, 18, 7, 1, n < ativos ? cores[t] : 0xFF1C2A36);
            }
        }
        rotulo(pincel, nivelAtual + " / " + totalMax, x + largura, y + altura / 2 - 4,
                nivelAtual == totalMax ? 0xFFEBC568 : 0xFFE4EDF3);
    }

    private static void bolha(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                              int altura, float fase, int cor) {
        double teto = numeros.valor("tetoDigestao");
        // The pulse grows linearly over the first 75% of the cycle, then shrinks over the last
        // 25%. For example, phase 0.9 gives 1 − 0.15/0.25 = 0.4, so the radius ranges from 6 to
        // 20.
        float pulso = fase < 0.75F ? fase / 0.75F : 1.0F - (fase - 0.75F) / 0.25F;
        float raio = 6.0F + 14.0F * pulso;
        int cx = x + 26;
        int cy = y + altura / 2;
        pincel.halo(cx, cy, raio + 4.0F, raio + 4.0F, cor, 0.25F + 0.2F * pulso);
        pincel.halo(cx, cy, raio, raio, cor, 0.55F);
        pincel.fill(cx - (int) (raio / 3.0F), cy - (int) (raio / 2.0F),
                cx - (int) (raio / 3.0F) + 2, cy - (int) (raio / 2.0F) + 2,
                SintoniaCores.clarear(cor, 0.7F));
        // The current value is the digestion ceiling scaled by the pulse, shown above the ceiling
        // itself.
        pincel.texto(numeros.fmt("p", teto * pulso), x + 56, cy - 8, 0xFFE4EDF3, false, 0);
        pincel.texto("/ " + numeros.fmt("p", teto), x + 56, cy + 2, 0xFF8C9DAC, false, 0);
    }

    /**
     * total is clamped to 1..8. floor(phase × (total + 1)) gives each of the 0..total lit counts
     * an equal slice of the cycle. Lit seals use the readable variant of the colour.
     */
    private static void selos(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                              int altura, float fase, int cor) {
        int total = Math.max(1, Math.min(8, (int) Math.round(numeros.valor("selosMax"))));
        int ativos = Math.min(total, (int) Math.floor(fase * (total + 1)));
        int passo = Math.min(34, largura / total);
        int cy = y + 18;
        int x0 = x + (largura - passo * total) / 2 + passo / 2;
        int legivel = PaginaFormaPintor.legivel(cor);
        for (int k = 0; k < total; k++) {
            int cx = x0 + k * passo;
            int acesa = k < ativos ? 1 : 0;
            if (acesa != 0) {
                pincel.halo(cx, cy, 13.0F, 13.0F, legivel, 0.3F);
            }
            pincel.anel(cx - 10, cy - 10, 20, 20, 5, acesa != 0 ? legivel : 0xFF2A3A48);
            PaginaFormaPintor.losangoGrande(pincel, cx, cy, 5.0F, acesa != 0 ? legivel : 0xFF1C2A36);
        }
        pincel.texto(ativos + " / " + total, x + largura / 2.0F, cy + 16,
                ativos == total ? 0xFFEBC568 : 0xFFE4EDF3, false, 1);
    }

    /**
     * Simulates 1.2 cycles of time. Each msPorSegmento fills one segment, and the next segment
     * shows a translucent partial fill. Example: 2000 ms per segment at phase 0.5 gives 4800 ms,
     * which is 2 full segments and the third 40% filled.
     */
    private static void segmentos(Pincel pincel, ComoFuncionaNumeros numeros, int x, int y, int largura,
                                  float fase, int cor) {
        int total = Math.max(1, Math.min(12, (int) Math.round(numeros.valor("segmentosMax"))));
        double msSeg = Math.max(1.0, numeros.valor("msPorSegmento"));
        double tempo = fase * CICLO_MS * 1.2;
        int ativos = Math.min(total, (int) (tempo / msSeg));
        // The width is shared among the segments after taking out the 3 px gaps between them.
        int segW = (largura - (total - 1) * 3) / total;
        for (int k = 0; k < total; k++) {
            int sx = x + k * (segW + 3);
            pincel.plate(sx, y + 12, segW, 10, 2, k < ativos ? cor : 0xFF1C2A36);
            // Only one segment matches ativos, and none do once all are full.
            if (k == ativos && k < total) {
                pincel.fill(sx + 1, y + 13, sx + 1 + Math.round((segW - 2) * (float) ((tempo % msSeg) / msSeg)),
                        y + 21, SintoniaCores.alfa(cor, 0.45F));
            }
        }
        pincel.texto(ativos + " / " + total, x, y + 28, ativos == total ? 0xFFEBC568 : 0xFFE4EDF3, false, 0);
        String s = "+1 / " + numeros.segundos(msSeg / 1000.0);
        pincel.texto(s, x + largura - pincel.largura(s), y + 28, 0xFF8C9DAC, false, 0);
    }

    /**
     * Clamps the fill to 0..1 and draws a dark-to-light horizontal gradient inside a 1 px border.
     * A zero-width fill is skipped.
     */
    private static void barra(Pincel pincel, int x, int y, int largura, int altura, float fase, int cor) {
        pincel.plate(x, y, largura, altura, 2, 0xC0101820);
        int preenchido = Math.round((largura - 2) * Math.max(0.0F, Math.min(1.0F, fase)));
        if (preenchido > 0) {
            pincel.gradH(x + 1, y + 1, x + 1 + preenchido, y + altura - 1,
                    SintoniaCores.escurecer(cor, 0.25F), SintoniaCores.clarear(cor, 0.2F));
        }
    }

    /**
     * Right-aligns the text so that it ends exactly at x.
     */
    private static void rotulo(Pincel pincel, String texto, int x, int y, int cor) {
        pincel.texto(texto, x - pincel.largura(texto), y, cor, false, 0);
    }
}
