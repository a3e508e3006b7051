/*
 * Lays out and draws a row of header tabs, with an optional help button ("como") pinned to the
 * right end. plano chooses between full tabs and compact ones, where only the active tab keeps its
 * label and the rest shrink to 22 px icons. It also decides whether the help button shows its full
 * label, a "?" or nothing. desenhar uses the resulting Plano for positions and paints plates,
 * icons, labels, tooltips and pulsing notice dots. It registers an ABA zone for each inactive tab
 * and a COMO zone for the help button. icone picks a vector icon by tab id.
 */
package com.dragonminez.champions.sagarof.cliente.kit;

import com.dragonminez.champions.sintonia.apresentacao.SintoniaCores;
import com.dragonminez.champions.sintonia.apresentacao.Traco;
import com.dragonminez.champions.torneio.cliente.desenho.Pincel;

import java.util.List;

public final class CabecalhoPintor {

    /**
     * Zone names used by desenhar; the ids below select icons, and any other id gets the hexagon.
     */
    public static final String ABA = "sint_aba";
    public static final String COMO = "sint_como";
    public static final String SELOS = "selos";
    public static final String FORMAS = "formas";
    public static final String CAJADO = "cajado";
    public static final String ARVORE = "arvore";
    public static final String ULTIMATES = "ultimates";

    /**
     * The header occupies a fixed band from y 26, 16 px tall.
     */
    public static final int Y = 26;
    public static final int H = 16;

    private static final int GAP = 3;
    private static final int ICONE = 14;

    private CabecalhoPintor() {
    }

    /** Uma aba: id, rótulo, e o aviso (ponto âmbar) que chama atenção dela. */
    public record Aba(String id, String nome, boolean aviso) {
    }

    /**
     * como is 0 for no help button, 1 for an 18 px "?" and 2 for the full label. x and w run
     * parallel to the tab list, and comoX is right-aligned at x1.
     */
    public record Plano(boolean compacto, int como, int[] x, int[] w, int comoX, int comoW) {
    }

    public static int larguraCheia(Pincel p, String nome) {
        // Icon 14, gap 7, label at 0.88 scale, padding 7. A 50 px label gives 14 + 7 + 44 + 7 =
        // 72.
        return ICONE + 7 + Math.round(p.largura(nome) * 0.88F) + 7;
    }

    public static Plano plano(Pincel p, int x0, int x1, List<Aba> abas, String abaAtiva, String rotuloComo) {
        int n = abas.size();
        int larg = x1 - x0;
        int cheia = 0;
        int compactoAtiva = 0;
        for (Aba a : abas) {
            // cheia sums full widths with gaps, while compactoAtiva counts only the active tab at
            // full width and the others at 22 + GAP.
            int w = larguraCheia(p, a.nome()) + GAP;
            cheia += w;
            compactoAtiva += a.id().equals(abaAtiva) ? w : 22 + GAP;
        }
        // An empty help label zeroes both widths, so the plan never shows a help button.
        int comoFull = rotuloComo.isEmpty() ? 0 : p.largura(rotuloComo) + 20;
        int comoUm = rotuloComo.isEmpty() ? 0 : 18;
        boolean compacto;
        int como;
        int comoW;
        // Tries full tabs with the full help label first, then full tabs with "?", then compact.
        // With room 300, tabs 250 and help label 40 (so 60), 313 does not fit but 271 does, giving
        // full tabs and a "?".
        if (cheia + (comoFull > 0 ? comoFull + GAP : 0) <= larg) {
            compacto = false;
            como = comoFull > 0 ? 2 : 0;
            comoW = comoFull;
        } else if (cheia + (comoUm > 0 ? comoUm + GAP : 0) <= larg) {
            compacto = false;
            como = comoUm > 0 ? 1 : 0;
            comoW = comoUm;
        } else {
            compacto = true;
            // In compact mode, the full help label is used only if it fits beside the compact
            // tabs; otherwise the "?" is used even if the row still overflows.
            como = comoFull == 0 ? 0 : (compactoAtiva + comoFull + GAP <= larg ? 2 : 1);
            comoW = como == 2 ? comoFull : como == 1 ? comoUm : 0;
        }
        int[] x = new int[n];
        int[] w = new int[n];
        // Tabs are placed left to right from x0 with a 3 px gap; nothing checks that they stay
        // clear of the help button.
        int at = x0;
        for (int i = 0; i < n; i++) {
            Aba a = abas.get(i);
            int wi = compacto && !a.id().equals(abaAtiva) ? 22 : larguraCheia(p, a.nome());
            x[i] = at;
            w[i] = wi;
            at += wi + GAP;
        }
        // With no help button, comoW is 0 and comoX equals x1.
        return new Plano(compacto, como, x, w, x1 - comoW, comoW);
    }

    public static void desenhar(Quadro q, int x0, int x1, List<Aba> abas, String abaAtiva, String rotuloComo, int cor) {
        Pincel p = q.p;
        Plano pl = plano(p, x0, x1, abas, abaAtiva, rotuloComo);
        for (int i = 0; i < abas.size(); i++) {
            Aba a = abas.get(i);
            int x = pl.x()[i];
            int w = pl.w()[i];
            boolean ativa = a.id().equals(abaAtiva);
            boolean sobre = q.sobre(x, Y, w, H);
            // Compact inactive tabs show only their icon, and the name appears as a tooltip on
            // hover.
            boolean comNome = !pl.compacto() || ativa;
            p.plate(x, Y, w, H, 4,
                    ativa ? SintoniaCores.mix(0xF2142230, cor, 0.24F) : sobre ? 0xF02B4253 : 0xD5192937);
            if (ativa) {
                p.fill(x + 4, Y + H - 2, x + w - 4, Y + H - 1, SintoniaCores.alfa(cor, 0.95F));
            }
            int ie = ativa ? SintoniaCores.clarear(cor, 0.35F) : sobre ? 0xFFE4EDF3 : 0xFF8C9DAC;
            icone(p, a.id(), x + 4 + ICONE / 2.0F, Y + H / 2.0F, ICONE * 0.4F, ie);
            if (comNome) {
                p.textoEscala(a.nome(), x + 4 + ICONE + 7, Y + H / 2.0F - 3.2F, 0.88F, ativa ? 0xFFFFFFFF : ie, false, 0);
            } else if (sobre) {
                q.dica(a.nome(), x + w / 2, Y + H + 12);
            }
            // Inactive tabs with a notice get a dark-ringed amber dot in the top-right corner,
            // whitened by q.onda to pulse.
            if (a.aviso() && !ativa) {
                float f = q.onda(1500.0, 1.0F);
                Kit.disco(p, x + w - 4, Y + 3.5F, 2.8F, 0xFF0A131B);
                Kit.disco(p, x + w - 4, Y + 3.5F, 1.9F, SintoniaCores.mix(0xFFEBC568, 0xFFFFFFFF, 0.25F * f));
            }
            // The active tab gets no click zone, so clicking it does nothing.
            if (!ativa) {
                q.zona(x, Y, w, H, ABA, a.id());
            }
        }
        if (pl.como() == 0) {
            return;
        }
        int x = pl.comoX();
        int w = pl.comoW();
        boolean sobre = q.sobre(x, Y, w, H);
        p.plate(x, Y, w, H, 4, sobre ? 0xF02B4253 : 0xD5192937);
        // The amber underline spans 42% of the inner width and fills to 100% on hover.
        p.fill(x + 4, Y + H - 2, x + 4 + Math.round((w - 8) * (sobre ? 1.0F : 0.42F)), Y + H - 1,
                SintoniaCores.alfa(0xFFEBC568, 0.9F));
        if (pl.como() == 2) {
            // In full mode the label is drawn; in "?" mode the label is shown only as a hover
            // tooltip.
            p.texto(rotuloComo, x + w / 2.0F, Y + 4.5F, sobre ? 0xFFFFFFFF : 0xFFE4EDF3, false, 1);
        } else {
            p.texto("?", x + w / 2.0F + 0.5F, Y + 4.5F, sobre ? 0xFFFFFFFF : 0xFFEBC568, false, 1);
            if (sobre) {
                q.dica(rotuloComo, x + w / 2, Y + H + 12);
            }
        }
        q.zona(x, Y, w, H, COMO, "");
    }

    /** Um ícone por aba, desenhado no centro (cx, cy) e escalado pelo raio r. */
    public static void icone(Pincel p, String id, float cx, float cy, float r, int cor) {
        // k scales every icon constant relative to the default radius ICONE * 0.4 = 5.6, so r =
        // 11.2 doubles everything.
        float k = r / (ICONE * 0.4F);
        switch (id) {
            case ULTIMATES -> {
                for (int i = 0; i < 8; i++) {
                    // Eight rays at 45° steps, offset by 22.5° so none is axis-aligned.
                    double a = (Math.PI / 4) * i + (Math.PI / 8);
                    float c = (float) Math.cos(a), s = (float) Math.sin(a);
                    Kit.seg(p, cx + c * 3.6F * k, cy + s * 3.6F * k, cx + c * 5.6F * k, cy + s * 5.6F * k, 1.0F * k, SintoniaCores.alfa(cor, 0.75F));
                }
                Kit.brilho(p, cx, cy, 5.4F * k, cor);
            }
            case FORMAS -> {
                Kit.losangoFio(p, cx - 1.8F * k, cy, 3.7F * k, 4.6F * k, 1.1F * k, SintoniaCores.alfa(cor, 0.65F));
                Kit.losango(p, cx + 1.9F * k, cy, 3.4F * k, 4.4F * k, 0xFF14222F);
                Kit.losangoFio(p, cx + 1.9F * k, cy, 3.5F * k, 4.5F * k, 1.2F * k, cor);
                Kit.losango(p, cx + 1.9F * k, cy, 1.4F * k, 1.9F * k, cor);
            }
            case CAJADO -> {
                Kit.arcoElipse(p, cx, cy + 0.0F * k, 5.6F * k, 2.0F * k, 1.0F * k, (float) Math.PI, (float) (Math.PI * 2), SintoniaCores.alfa(cor, 0.6F));
                Kit.disco(p, cx, cy + 0.0F * k, 2.9F * k, cor);
                Kit.disco(p, cx - 0.9F * k, cy + 0.0F * k - 1.0F * k, 0.9F * k, 0xC0FFFFFF);
                Kit.arcoElipse(p, cx, cy + 0.0F * k, 5.6F * k, 2.0F * k, 1.1F * k, 0.0F, (float) Math.PI, cor);
            }
            case ARVORE -> {
                // Coordinate pairs for five nodes: three leaves (pairs 0 to 2) and two branch
                // points (pairs 3 and 4), all hanging from a root at cy - 3.4.
                float[] no = {-4.4F, 3.6F, 0.0F, 4.6F, 4.4F, 3.6F, -3.0F, -0.4F, 3.0F, -0.4F};
                Kit.seg(p, cx, cy - 3.4F * k, cx + no[6] * k, cy + no[7] * k, 0.9F * k, SintoniaCores.alfa(cor, 0.7F));
                Kit.seg(p, cx, cy - 3.4F * k, cx + no[8] * k, cy + no[9] * k, 0.9F * k, SintoniaCores.alfa(cor, 0.7F));
                Kit.seg(p, cx + no[6] * k, cy + no[7] * k, cx + no[0] * k, cy + no[1] * k, 0.9F * k, SintoniaCores.alfa(cor, 0.7F));
                Kit.seg(p, cx + no[6] * k, cy + no[7] * k, cx + no[2] * k, cy + no[3] * k, 0.9F * k, SintoniaCores.alfa(cor, 0.7F));
                Kit.seg(p, cx + no[8] * k, cy + no[9] * k, cx + no[2] * k, cy + no[3] * k, 0.9F * k, SintoniaCores.alfa(cor, 0.7F));
                Kit.seg(p, cx + no[8] * k, cy + no[9] * k, cx + no[4] * k, cy + no[5] * k, 0.9F * k, SintoniaCores.alfa(cor, 0.7F));
                Kit.disco(p, cx, cy - 3.6F * k, 2.0F * k, cor);
                for (int i = 0; i < 5; i++) {
                    Kit.disco(p, cx + no[i * 2] * k, cy + no[i * 2 + 1] * k, 1.35F * k, cor);
                }
            }
            default -> {
                float[] h = new float[14];
                // Seven points starting at the top; the seventh repeats the first, so six segments
                // close the hexagon.
                for (int i = 0; i < 7; i++) {
                    double a = -Math.PI / 2 + i * Math.PI / 3.0;
                    h[i * 2] = cx + (float) Math.cos(a) * 5.0F * k;
                    h[i * 2 + 1] = cy + (float) Math.sin(a) * 5.0F * k;
                }
                for (int i = 0; i < 6; i++) {
                    Kit.seg(p, h[i * 2], h[i * 2 + 1], h[i * 2 + 2], h[i * 2 + 3], 1.1F * k, cor);
                }
                Traco.losango(p, cx, cy, 2.0F * k, 2.6F * k, cor);
            }
        }
    }
}
