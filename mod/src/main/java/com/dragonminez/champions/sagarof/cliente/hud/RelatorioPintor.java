/*
 * Draws the failure report panel and a compact reminder card from an Estado snapshot. desenhar
 * measures the panel with altura, anchors it at the right edge and runs painel inside an animated
 * offset. painel stacks a header, failure block, best-progress bar, tip and buttons. altura and
 * painel rely on the same block heights, so a layout change must go into both. Buttons register
 * click zones under the public action ids only while enabled, and both views draw the retry
 * countdown with anelEspera.
 */
package com.dragonminez.champions.sagarof.cliente.hud;

import com.dragonminez.champions.sagarof.cliente.kit.Kit;
import com.dragonminez.champions.sagarof.cliente.kit.Quadro;
import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.cliente.cajado.CajadoVista;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

public final class RelatorioPintor {
    public static final String DENOVO = "rel_denovo", CHECKPOINT = "rel_checkpoint", RODADA = "rel_rodada", SAIR = "rel_sair";

    /**
     * W is the panel width, and LW by LH is the reminder card size. Half of LH is also the button
     * height inside the panel.
     */
    public static final int W = 212, LW = 150, LH = 30;

    private RelatorioPintor() {
    }

    public record Estado(CajadoVista.Relatorio r, String titulo, String causa, String quebra,
                         String dica, String ateOnde, long epochMs, long esperaMs, boolean ocupado) {
        /**
         * Milliseconds until retry, measured against the snapshot's epochMs and never negative.
         */
        public long falta() {
            return Math.max(0, r.deNovoEm() - epochMs);
        }
    }

    /**
     * Places the panel 12 px from the right and at 42% of the free height, kept between 34 px from
     * the top and 46 px from the bottom. With H 400 and h 200 this gives y 84. Unless motion is
     * reduced, it slides in from 84.8 px and is fully opaque by a = 0.625.
     */
    public static int desenhar(Quadro u, Estado e, float a) {
        int h = altura(u, e);
        int x = u.W - W - 12;
        int y = Math.max(34, Math.min(u.H - h - 46, Math.round((u.H - h) * 0.42F)));
        boolean estatico = u.reduzido;
        float saida = estatico ? 0F : (1F - Kit.sai(a)) * 84.8F;
        u.levarPara(saida, 0F, estatico ? 1F : Kit.limita(a * 1.6F), () -> painel(u, e, x, y, W, h));
        return h;
    }

    /**
     * Sums the blocks painel draws: a 45 px header, the failure block, a 5 px gap, the 25 px
     * progress row, the tip block and 8 px, then 18 px per button row plus 4.
     */
    private static int altura(Quadro u, Estado e) {
        int w = W - 20;
        int h = 45 + alturaFalha(u, e, w) + 5 + 25 + alturaDica(u, e, w) + 8;
        h += botoes(e) * 18 + 4;
        return h;
    }

    private static int alturaFalha(Quadro u, Estado e, int w) {
        // A 13 px label plus causa wrapped to two lines, and a non-empty quebra adds its own label
        // and two lines.
        int h = 13 + Kit.alturaParagrafo(u.p, e.causa(), w - 14, 2, 0.92F) + 3;
        if (!e.quebra().isEmpty()) {
            h += 13 + Kit.alturaParagrafo(u.p, e.quebra(), w - 14, 2, 0.8F) + 2;
        }
        return h;
    }

    private static int alturaDica(Quadro u, Estado e, int w) {
        return Math.max(22, 12 + Kit.alturaParagrafo(u.p, e.dica(), w - 31, 4, 0.82F) + 3);
    }

    private static int botoes(Estado e) {
        // Exit and retry always take two rows, and the round and checkpoint buttons share one
        // extra row when either exists, so this yields 2 or 3.
        return 2 + (temRodada(e) && temCheckpoint(e) ? 1 : (!temRodada(e) && !temCheckpoint(e) ? 0 : 1));
    }

    private static boolean temRodada(Estado e) {
        return "exame".equals(e.r().tipo());
    }

    private static boolean temCheckpoint(Estado e) {
        return e.r().checkpoint() >= 2;
    }

    private static void painel(Quadro u, Estado e, int x, int y, int w, int h) {
        Pincel p = u.p;
        int cor = 0xFF7FD4FF;
        p.plate(x - 2, y - 2, w + 4, h + 4, 8, SintoniaCores.alfa(0xFF05090E, 0.62F));
        p.plate(x, y, w, h, 7, 0xF20D1620);
        p.fill(x + 7, y, x + w, y + 1, SintoniaCores.alfa(cor, 0.95F));
        p.gradV(x + 1, y + 1, x + w - 1, y + 46, SintoniaCores.alfa(cor, 0.16F), SintoniaCores.alfa(cor, 0F));
        p.fill(x, y + 7, x + 1, y + h - 7, SintoniaCores.alfa(cor, 0.5F));
        p.plate(x + 8, y + 8, 30, 30, 5, 0xFF142838);
        p.halo(x + 23, y + 22, 18F, 18F, cor, 0.35F);
        u.corpos.add(new Quadro.Corpo("rosto:whis", x + 9, y + 9, 28, 28, 1F));
        p.anel(x + 8, y + 8, 30, 30, 5, SintoniaCores.alfa(cor, 0.8F));
        GiroCajado.desenhar(u, x + w - 17, y + 17, 8.5F, cor);

        int tx = x + 45;
        int tw = w - 45 - 30;
        Kit.encaixa(p, Kit.maiusculas(u.t("cajado.relatorio.titulo")),
                tx, y + 11, tw, 0.78F, cor, 0);
        Kit.encaixa(p, e.titulo(), tx, y + 21, tw + 8, 1F, 0xFFFFFFFF, 0);
        String rodada = "exame".equals(e.r().tipo()) && e.r().rodada() > 0
                ? u.t("cajado.rodada", e.r().rodada(), 3) : "";
        if (!rodada.isEmpty()) {
            Kit.encaixa(p, rodada, tx, y + 32, tw, 0.74F, 0xFF8C9DAC, 0);
        }

        int bx = x + 10, by = y + 45, bw = w - 20;

        // Measured with the same width as in altura, so the drawn block matches the reserved
        // height.
        int hFalha = alturaFalha(u, e, bw);
        p.plate(bx, by, bw, hFalha, 4, 0xB0241216);
        p.fill(bx, by + 4, bx + 2, by + hFalha - 1, 0xFFE58A80);
        rotulo(u, u.t("sagaui.rel.falhou"), e.r().segundo(), bx, by + 3, bw, 0xFFFFA79C, 0xFFFFD6D0);
        int fy = by + 13;
        fy += Kit.paragrafo(p, e.causa(), bx + 8, fy, bw - 14, 2, 0.92F, 0xFFFFFFFF, false) + 2;
        if (!e.quebra().isEmpty()) {
            p.fill(bx + 8, fy, bx + bw - 6, fy + 1, 0x38FFA79C);
            rotulo(u, u.t("sagaui.rel.quebra"), e.r().quebraSegundo(), bx, fy + 4, bw, 0xFFCB9590, 0xFFD9B4AF);
            Kit.paragrafo(p, e.quebra(), bx + 8, fy + 13, bw - 14, 2, 0.8F, 0xFFE4C4C0, false);
        }

        int my = by + hFalha + 5;
        // Without ateOnde, the best result is shown as a percentage: melhor 0.634 gives "63%".
        String marco = e.ateOnde().isEmpty() ? Math.round(e.r().melhor() * 100.0) + "%" : e.ateOnde();
        Kit.encaixa(p, u.t("sagaui.rel.melhor"), bx, my, bw - 40, 0.78F, 0xFF8C9DAC, 0);
        p.textoEscala(marco, bx + bw, my - 0.5F, 0.92F, 0xFFEBC568, false, 2);
        // The fill eases in over 520 ms, starting 180 ms after u.aberto. With reduced motion it
        // shows its final value at once.
        float fe = (float) e.r().melhor() * (u.reduzido ? 1F : Kit.sai((u.agora - u.aberto - 180L) / 520F));
        Kit.barra(p, bx, my + 10, bw, 7, fe, 0xFFEBC568);
        if (fe > 0.01F && fe < 0.995F) {
            // Raio em zigue-zague marcando o ponto alcançado na barra
            float mx = bx + 1 + (bw - 2) * fe;
            Kit.seg(p, mx, my + 8.5F, mx - 1.6F, my + 13.0F, 1.1F, 0xFFFF7B70);
            Kit.seg(p, mx - 1.6F, my + 13.0F, mx + 1.2F, my + 14.5F, 1.1F, 0xFFFF7B70);
            Kit.seg(p, mx + 1.2F, my + 14.5F, mx - 0.4F, my + 18.5F, 1.1F, 0xFFFF7B70);
        }

        my += 25;
        int hDica = alturaDica(u, e, bw);
        p.plate(bx, my, bw, hDica, 4, 0x90122636);
        GiroCajado.desenhar(u, bx + 12, my + hDica / 2F, 7F, cor);
        Kit.encaixa(p, Kit.maiusculas(u.t("sagaui.rel.dica")),
                bx + 26, my + 3, bw - 32, 0.68F, SintoniaCores.alfa(cor, 0.9F), 0);
        Kit.paragrafo(p, e.dica(), bx + 26, my + 11, bw - 31, 4, 0.82F, 0xFFE4EDF3, false);

        // Buttons are stacked upward, each row 18 px higher: exit first, then the optional round
        // and checkpoint row, then retry. This matches the row count from botoes.
        int cy = y + h - 22;
        int ch = LH / 2;
        long falta = e.falta();
        // Round, checkpoint and retry are enabled only when the countdown is over and nothing is
        // busy. Exit only needs the busy flag clear.
        boolean pronto = falta <= 0L && !e.ocupado();
        Kit.botao(p, bx, cy, bw, ch, u.t("sagaui.rel.sair"), u.sobre(bx, cy, bw, ch),
                0xFFE58A80, !e.ocupado());
        if (!e.ocupado()) {
            u.zona(bx, cy, bw, ch, SAIR, "");
        }
        cy -= 18;
        boolean comRodada = temRodada(e);
        boolean checkpoint = temCheckpoint(e);
        if (comRodada || checkpoint) {
            // Two buttons split the width with a 4 px gap: bw 192 gives (192 - 4) / 2 = 94 px
            // each.
            int total = comRodada && checkpoint ? 2 : 1;
            int cw = (bw - (total - 1) * 4) / total;
            int ix = bx;
            if (comRodada) {
                Kit.botao(p, ix, cy, cw, ch,
                        u.t("sagaui.rel.rodada", Math.max(1, e.r().rodada())),
                        u.sobre(ix, cy, cw, ch), 0xFFEBC568, pronto);
                if (pronto) {
                    u.zona(ix, cy, cw, ch, RODADA, Integer.toString(Math.max(1, e.r().rodada())));
                }
                if (u.sobre(ix, cy, cw, ch)) {
                    u.dica(u.t("sagaui.rel.rodada.dica"), ix + cw / 2, cy);
                }
                ix += cw + 4;
            }
            if (checkpoint) {
                Kit.botao(p, ix, cy, cw, ch,
                        u.t("sagaui.rel.retorno", e.r().checkpoint()), u.sobre(ix, cy, cw, ch),
                        0xFF7FD4FF, pronto);
                if (pronto) {
                    u.zona(ix, cy, cw, ch, CHECKPOINT, "");
                }
                if (u.sobre(ix, cy, cw, ch)) {
                    u.dica(u.t("sagaui.rel.retorno.dica"), ix + cw / 2, cy);
                }
            }
            cy -= 18;
        }
        // Seconds are rounded up, so 1200 ms reads as 2 and 1 ms as 1.
        String texto = pronto || e.ocupado() ? u.t("sagaui.rel.denovo")
                : u.t("sagaui.rel.denovo_em", (falta + 999L) / 1000L);
        Kit.botaoForte(u, bx, cy, bw, ch, texto, 0xFF7FD4FF, pronto);
        if (pronto) {
            u.zona(bx, cy, bw, ch, DENOVO, "");
        }
        if (falta > 0L) {
            anelEspera(u, bx + 11, cy + ch / 2F, 4.6F, falta, e.esperaMs());
        }
    }

    private static void rotulo(Quadro u, String rotulo, int segundo, int x, int y, int w, int cor, int cronometro) {
        Pincel p = u.p;
        Kit.encaixa(p, Kit.maiusculas(rotulo), x + 8, y, w - 66, 0.7F, cor, 0);
        String tempo = u.t("sagaui.rel.aos", segundo);
        float dir = x + w - 6;
        // The value encaixa returns for the right-aligned time is subtracted from the right edge,
        // which puts the clock icon 5 px left of it.
        float fim = dir - Kit.encaixa(p, tempo, dir, y, 50, 0.74F, cronometro, 2) - 5.0F;
        Kit.relogioIcone(p, fim, y + 2.8F, 3F, cor);
    }

    private static void anelEspera(Quadro u, float cx, float cy, float r, long falta, long espera) {
        Kit.anel(u.p, cx, cy, r, 1.6F, 0xFF263645);
        // Fills the ring by the elapsed share: falta 3000 of espera 10000 gives 0.7. espera is
        // floored at 1 so it never divides by zero.
        Kit.progresso(u.p, cx, cy, r, 1.6F, 1F - Kit.limita((float) falta / Math.max(1L, espera)), 0xFF7FD4FF);
    }

    /**
     * Draws at the local origin. Here, unlike the panel, ready ignores the busy flag. A non-empty
     * key badge appears only when ready, and it pushes the text right by its width plus 4.
     */
    public static void lembrete(Quadro u, Estado e, String tecla) {
        Pincel p = u.p;
        long falta = e.falta();
        boolean pronto = falta <= 0L;
        int cor = pronto ? 0xFF7FD4FF : SintoniaCores.mix(0xFF8C9DAC, 0xFF7FD4FF, 0.5F);
        p.plate(-1, -1, LW + 2, LH + 2, 6, SintoniaCores.alfa(0xFF05090E, 0.62F));
        p.plate(0, 0, LW, LH, 5, 0xE60D1620);
        p.fill(5, 0, LW, 1, SintoniaCores.alfa(cor, 0.9F));
        GiroCajado.desenhar(u, 15F, 15F, 8F, cor);
        Kit.encaixa(p, Kit.maiusculas(u.t("cajado.relatorio.titulo")),
                29F, 5.5F, LW - 34, 0.72F, cor, 0);
        String texto = pronto ? u.t("sagaui.rel.abrir") : u.t("sagaui.rel.denovo_em", (falta + 999L) / 1000L);
        float tx = 29F;
        if (pronto && tecla != null && !tecla.isEmpty()) {
            tx += Kit.tecla(p, 29, 15, tecla, 0xFFEBC568) + 4;
        }
        Kit.encaixa(p, texto, tx, 17F, Math.round(144F - tx), 0.85F, 0xFFFFFFFF, 0);
        if (!pronto) {
            // The ring shares the spinner's centre, so it circles it while waiting.
            anelEspera(u, 15F, 15F, 12.4F, falta, e.esperaMs());
        }
    }
}
