/*
 * Computes pixel positions for each part of the Ultimate Tree screen from the window size and an
 * Entrada of labels, counts and a text-width measure. calcular picks compact mode from the height
 * and lays out the header with cabecalho, the level sub-tabs with subAbas, and the card row and
 * rail with cartas, in that order. It then splits the band below the rail into a centred stage, a
 * ficha to its right and a detalhe to its left, the last two delegated to RacialTreeLayout.
 * Results are plain int arrays, mostly {x, y, w, h} rects or {x, y} text points, gathered in
 * Resultado.
 */
package com.dragonminez.champions.ultimates.client;

import com.dragonminez.champions.linhagem.client.menu.RacialTreeLayout;
import com.dragonminez.champions.linhagem.client.menu.RacialTreeRules;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

/** Pure geometry for the Ultimate Tree; no Minecraft render calls. */
public final class UltimatesLayout {

    /* Visible PU pip cap; the numeric total remains authoritative. */
    public static final int MAX_PIPS_PONTOS = 40;

    private UltimatesLayout() {}

    /**
     * Default long and short labels. The header falls back to the short ones when space runs out.
     * fundir joins cost and requirement with a middle dot and is handed on to RacialTreeLayout.
     */
    public static final class Rotulos {
        public String pu = "PONTOS DE ULTIMATE";
        public String puCurto = "PU";
        public String obtidas = "OBTIDAS";
        public String obtidasCurto = "OB";
        public String chip = "Equipar em T\u00e9cnicas";
        public String chipCurto = "Equipar";

        public BinaryOperator<String> fundir = (custo, req) -> custo + " \u00b7 " + req;
    }

    /**
     * Input for one frame. niveis[i][0] is a level's name, and niveis[i][1] is read as its role
     * outside compact mode. porNivel holds the item count per level and drives the pips. keystones
     * runs parallel to nomes. An empty gate means no gate box.
     */
    public static final class Entrada {

        public RacialTreeLayout.Medida largura;
        public RacialTreeLayout.Titulo titulo;
        public int aba;
        public String[][] niveis = new String[0][];
        public int[] porNivel = new int[0];
        public int pontos;
        public String[] nomes = new String[0];
        public boolean[] keystones = new boolean[0];
        public String gate = "";
        public RacialTreeRules.Item item;
        public double escTitulo = 1.0;
        public Rotulos rot = new Rotulos();
    }

    public record Linha(String s, int x, int y) {}

    public static final class Cab {

        public int[] emblema;
        public int tituloX, tituloY, tituloW, tituloH;
        public double tituloEsc;

        public String chipTexto;

        public int[] chipRect;
        public String puRotulo;
        public int[] puPos;
        public int[] puValor;
        public int[] puRect;
        public final List<int[]> puPips = new ArrayList<>();
        public int[] sep;
        public String obRotulo;
        public int[] obPos;
        public int[] obRect;
        public final List<int[]> pips = new ArrayList<>();
    }

    public static final class Sub {
        public int n;
        public int[] rect;
        public int[] numero;

        public int[] nome;
        public int[] papel;
        public boolean soNumero;
        public final List<int[]> pips = new ArrayList<>();
    }

    /**
     * i indexes nomes, and k marks a keystone card, which is wider. nomeCabe is false when the
     * wrapped name would reach into the status strip.
     */
    public static final class Carta {
        public int i;
        public boolean k;
        public int[] rect;
        public int[] icone;
        public int[] custo;
        public int[] estado;
        public final List<Linha> nome = new ArrayList<>();
        public boolean nomeCabe;
    }

    /**
     * pontos holds each card's centre x on the meio line. gate stays null when there is no gate
     * text or no room for it left of the entry.
     */
    public static final class Trilho {
        public int[] rect;
        public int[][] pontos;
        public int[] entrada;
        public int[] gate;

        public int meio;
    }

    public static final class Resultado {
        public int W, H, M, y1;
        public boolean compacto;

        /**
         * Null when the window is shorter than 400 px, meaning there is no hints row.
         */
        public Integer dicasY;

        public Cab cab;
        public RacialTreeLayout.Guia[] guias;
        public Sub[] sub;
        public Carta[] cartas;
        public Trilho trilho;

        public int[] cartasAlcance;

        public int[] palco;
        public RacialTreeLayout.Ficha ficha;
        public RacialTreeLayout.Detalhe detalhe;

        public RacialTreeRules.Item item;
    }

    /* ---------- geometry core ---------- */

    private static int clamp(int v, int a, int b) { return Math.max(a, Math.min(b, v)); }
    private static int fl(double v) { return (int) Math.floor(v); }
    private static int rd(double v) { return (int) Math.round(v); }

    /* ---------- cabecalho com matriz de decisao ---------- */

    public static Cab cabecalho(int W, Entrada e) {
        RacialTreeLayout.Medida L = e.largura;
        Rotulos rot = e.rot;
        // xr is where the header counters must end, 70 px from the right edge; xt is the title's
        // left edge and yC the counters' text row.
        int xr = W - 70, xt = 50, yC = 30;
        Cab cab = new Cab();
        cab.emblema = new int[] { 22, 25, 22, 22 };

        int grupos = 0, n = 0;
        // grupos counts levels that have items, and n is the total item count. Each pip is 3 px
        // plus a 1 px gap, with 2 px between groups; porNivel {3,0,2} gives 5*4-1+2 = 21.
        for (int k : e.porNivel) if (k > 0) { grupos++; n += k; }
        int pipsW = Math.max(0, n * 4 - 1 + 2 * Math.max(0, grupos - 1));
        int np = Math.max(0, Math.min(MAX_PIPS_PONTOS, e.pontos));

        String lPU, lOB, chip;
        int puPipsW = 0, wPU = 0, wOB = 0, total = 0;
        double esc;
        int[] tw;

        // Each attempt is {short labels, title scale, chip text, show PU pips}. The loop keeps the
        // first one whose title, chip and gaps fit left of the counter block. If none fits, the
        // last attempt's values stay in force.
        Object[][] tentativas = {

                {false, 1.5, rot.chip, true}, {false, 1.5, rot.chip, false}, {false, 1.0, rot.chip, false},
                {false, 1.5, rot.chipCurto, false}, {false, 1.0, rot.chipCurto, false},
                {true, 1.5, rot.chip, true}, {true, 1.0, rot.chipCurto, true}, {true, 1.0, rot.chipCurto, false},
        };
        lPU = rot.pu; lOB = rot.obtidas; chip = rot.chip; esc = 1.5;
        tw = e.titulo.caixa(1.5);
        for (Object[] t : tentativas) {
            boolean curto = (Boolean) t[0];
            lPU = curto ? rot.puCurto : rot.pu;
            lOB = curto ? rot.obtidasCurto : rot.obtidas;
            esc = (Double) t[1];
            chip = (String) t[2];
            // PU pip width is np*4-1, plus 2 px per extra group of five, plus 5 px trailing; np 12
            // gives 47 + 4 + 5 = 56.
            puPipsW = ((Boolean) t[3]) && np > 0 ? np * 4 - 1 + 2 * ((np - 1) / 5) + 5 : 0;
            tw = e.titulo.caixa(esc);
            wPU = L.largura(lPU) + 5 + puPipsW + L.largura("99/99");
            wOB = L.largura(lOB) + 5 + pipsW;
            total = wPU + 15 + wOB;
            if (xt + tw[0] + 8 + (L.largura(chip) + 20) + 12 <= xr - total) break;
        }

        // Zeroing np when the chosen attempt hides PU pips keeps the pip loop below from adding
        // any.
        if (puPipsW == 0) np = 0;

        cab.tituloX = xt;
        // Centres the title box in the 22 px band that starts at y 25, the same band the emblem
        // uses.
        cab.tituloY = 25 + fl((22 - tw[1]) / 2.0);
        cab.tituloEsc = esc;
        cab.tituloW = tw[0];
        cab.tituloH = tw[1];
        cab.chipTexto = chip;
        cab.chipRect = new int[] { xt + tw[0] + 8, 30, L.largura(chip) + 20, 12 };

        // The counter block is right-aligned so that it ends exactly at xr.
        int cx = xr - total;
        cab.puRotulo = lPU;
        cab.puPos = new int[] { cx, yC };
        int ppx = cx + L.largura(lPU) + 5;
        for (int i = 0; i < np; i++) {
            // The extra 2 px before every fifth pip matches the 2*((np-1)/5) term in puPipsW.
            if (i > 0 && i % 5 == 0) ppx += 2;
            cab.puPips.add(new int[] { ppx, yC - 1, 3, 9 });
            ppx += 4;
        }
        cab.puValor = new int[] { cx + L.largura(lPU) + 5 + puPipsW, yC };
        cab.puRect = new int[] { cx, yC - 1, wPU, 10 };
        cx += wPU + 15;
        // The separator sits 8 px back inside the 15 px gap between the PU and OB blocks.
        cab.sep = new int[] { cx - 8, 27, 1, 14 };

        cab.obRotulo = lOB;
        cab.obPos = new int[] { cx, yC };
        cab.obRect = new int[] { cx, yC - 1, wOB, 10 };
        int px = cx + L.largura(lOB) + 5;
        for (int k : e.porNivel) {
            if (k <= 0) continue;
            for (int i = 0; i < k; i++) { cab.pips.add(new int[] { px, yC - 1, 3, 9 }); px += 4; }
            // The 2 px after each non-empty group matches the group spacing counted in pipsW.
            px += 2;
        }
        return cab;
    }

    /* ---------- sub-abas ---------- */

    public static Sub[] subAbas(int x, int y, int w, int h, Entrada e, boolean compacto) {
        RacialTreeLayout.Medida L = e.largura;
        int n = e.niveis.length;
        if (n == 0) return new Sub[0];
        int gap = 2;

        // A tab's request is 6 px padding, a 12 px number box, 1 px, the wider of name and role
        // (name only when compact), and 6 px padding.
        int[] pede = new int[n];
        for (int i = 0; i < n; i++)
            pede[i] = 6 + 12 + 1 + Math.max(L.largura(e.niveis[i][0]),
                    compacto ? 0 : L.largura(e.niveis[i][1])) + 6;
        int livre = w - gap * (n - 1);
        int igual = fl((double) livre / n);

        int sel = clamp(e.aba, 0, n - 1);
        int[] larg = new int[n];
        int soma = 0;
        boolean todos = true;
        // If every request fits an equal share, all tabs are equal. Otherwise, if the sum fits,
        // each tab gets its request plus an even share of the spare. Failing that, the selected
        // tab keeps its request and the rest split what remains. Example: livre 296 with n 3 gives
        // igual 98; requests {80,120,60} sum to 260, extra is 12, and widths become {92,132,72}.
        for (int p : pede) { soma += p; if (p > igual) todos = false; }
        if (todos) {
            for (int i = 0; i < n; i++) larg[i] = igual;
        } else if (soma <= livre) {
            int extra = fl((double) (livre - soma) / n);
            for (int i = 0; i < n; i++) larg[i] = pede[i] + extra;
        } else if (n > 1) {
            int resto = fl((double) (livre - pede[sel]) / (n - 1));
            for (int i = 0; i < n; i++) larg[i] = i == sel ? pede[i] : resto;
        } else {
            larg[0] = livre;
        }

        int tot = 0;
        for (int v : larg) tot += v;
        // Pixels lost to the floor divisions go to the last tab in the first two cases and to the
        // selected tab otherwise, so the widths always sum to livre.
        larg[(todos || soma <= livre) ? n - 1 : sel] += livre - tot;

        Sub[] out = new Sub[n];
        int sx = x;
        for (int i = 0; i < n; i++) {
            int sw = larg[i];
            Sub r = new Sub();
            r.n = i;
            r.rect = new int[] { sx, y, sw, h };
            r.numero = new int[] { sx + 6, y + 4, 9, 9 };
            r.nome = new int[] { sx + 19, y + 5 };
            r.papel = compacto ? null : new int[] { sx + 19, y + 15 };

            // Flags tabs that ended up narrower than they asked for.
            r.soNumero = pede[i] > sw;
            int k = i < e.porNivel.length ? e.porNivel[i] : 0;
            if (k > 0) {
                // k pips share the tab width minus 12 px of margin and 2 px gaps, each at least 1
                // px wide; sw 92 with k 3 gives (92-12-4)/3 = 25.
                int pw = Math.max(1, fl((double) (sw - 12 - 2 * (k - 1)) / k));
                for (int j = 0; j < k; j++)
                    r.pips.add(new int[] { sx + 6 + j * (pw + 2), y + h - (compacto ? 4 : 5), pw, 2 });
            }
            out[i] = r;
            sx += sw + gap;
        }
        return out;
    }

    /* ---------- fileira de cartas + trilho ---------- */

    private static final class Cartas {
        Carta[] cartas;
        Trilho trilho;
        int[] alcance;
    }

    private static Cartas cartas(int x, int y, int w, int hDisp, int M, Entrada e, boolean compacto, int W) {
        RacialTreeLayout.Medida L = e.largura;
        // k is at least 1 so the width division never divides by zero when there are no names.
        int k = Math.max(1, e.nomes.length);
        int nK = 0;
        for (int i = 0; i < e.nomes.length; i++) if (i < e.keystones.length && e.keystones[i]) nK++;

        int gap = compacto ? 6 : W >= 760 ? 22 : 16;
        // Outside compact mode, card height is 42% of the free height clamped to 96..132, so hDisp
        // 250 gives 105 and a width of floor(117.6) = 117.
        int h = compacto ? 48 : clamp(rd(hDisp * 0.42), 96, 132);

        int extraK = compacto ? 16 : 24;
        int cw = compacto ? clamp(fl((double) (w - (k - 1) * gap - 20) / k), 56, 96)
                : clamp(fl(h * 1.12), 96, 136);
        int total = k * cw + nK * extraK + (k - 1) * gap;
        // When the row is wider than w-8, card width shrinks to fit, but never below 44, so a long
        // row can still overflow and get a negative x0 offset.
        if (total > w - 8) {
            cw = Math.max(44, fl((double) (w - 8 - (k - 1) * gap - nK * extraK) / k));
            total = k * cw + nK * extraK + (k - 1) * gap;
        }
        int x0 = x + fl((w - total) / 2.0);
        int ic = compacto ? 24 : 32;

        Carta[] C = new Carta[e.nomes.length];
        int cx = x0;
        for (int i = 0; i < e.nomes.length; i++) {
            boolean ks = i < e.keystones.length && e.keystones[i];
            int ww = cw + (ks ? extraK : 0);
            Carta r = new Carta();
            r.i = i;
            r.k = ks;
            r.rect = new int[] { cx, y, ww, h };
            // Height beyond 96 px is split into thirds: one third goes above the icon and one
            // third between the icon and the name.
            int sobra = compacto ? 0 : h - 96;
            int topo = 7 + fl(sobra / 3.0);
            r.icone = new int[] { cx + fl((ww - ic) / 2.0), y + (compacto ? 4 : topo), ic, ic };
            r.custo = new int[] { cx + ww - 5, y + 4 };
            r.estado = new int[] { cx + 5, y + h - (compacto ? 15 : 17), ww - 10, 11 };

            if (!compacto) {
                List<String> linhas = RacialTreeLayout.quebrar(L,
                        e.nomes[i] == null ? "" : e.nomes[i], ww - 8, 0);
                int yn = r.icone[1] + ic + 5 + fl(sobra / 3.0);
                for (int j = 0; j < linhas.size(); j++) {
                    String s = linhas.get(j);
                    r.nome.add(new Linha(s, cx + fl((ww - L.largura(s)) / 2.0), yn + j * 10));
                }
                // Each name line takes 10 px, and the last must end at least 2 px above the status
                // strip.
                r.nomeCabe = yn + linhas.size() * 10 <= r.estado[1] - 2;
            } else {
                r.nomeCabe = true;
            }
            C[i] = r;
            cx += ww + gap;
        }

        Trilho t = new Trilho();
        // The rail runs 3 px below the cards and is 11 px tall; meio is its centre line.
        int ry = y + h + 3;
        int meio = ry + 5;
        t.meio = meio;
        t.pontos = new int[C.length][];
        for (int i = 0; i < C.length; i++)
            t.pontos[i] = new int[] { C[i].rect[0] + fl(C[i].rect[2] / 2.0), meio };
        t.entrada = new int[] { x0 - (compacto ? 8 : 12), meio };
        int left = t.entrada[0];
        if (!e.gate.isEmpty()) {
            int gw = L.largura(e.gate) + 17;
            int gx = t.entrada[0] - gw - 2;
            // The gate box sits 2 px left of the entry and is kept only if its left edge stays at
            // or right of the margin M.
            if (gx >= M) { t.gate = new int[] { gx, meio - 5, gw, 11 }; left = gx; }
        }
        // The rail spans from the gate, or the entry when there is no gate, to the right end of
        // the card row.
        t.rect = new int[] { left, ry, (x0 + total) - left, 11 };

        Cartas out = new Cartas();
        out.cartas = C;
        out.trilho = t;
        out.alcance = new int[] { x0, y, total, h };
        return out;
    }

    /** Uses the racial tree's compact-height rule. */
    public static boolean compacto(int H) { return RacialTreeLayout.compacto(H); }

    /** Converts semantic content into absolute coordinates for one frame. */
    public static Resultado calcular(int W, int H, Entrada e) {
        boolean compacto = compacto(H);
        int M = RacialTreeLayout.margem(W);

        Resultado R = new Resultado();
        R.W = W;
        R.H = H;
        R.compacto = compacto;
        R.M = M;
        R.cab = cabecalho(W, e);
        R.guias = RacialTreeLayout.abasPrincipais(W, H);

        // y1 is the bottom of the content area and sits higher when the hints row exists.
        R.dicasY = H >= 400 ? H - 50 : null;
        R.y1 = compacto ? H - 43 : H >= 400 ? H - 56 : H - 44;

        int ySub = RacialTreeLayout.abaixoDasGuias(W, H);
        int subH = compacto ? 20 : 30;
        R.sub = subAbas(M, ySub, W - 2 * M, subH, e, compacto);

        int yC = ySub + subH + (compacto ? 6 : 7);
        Cartas K = cartas(M, yC, W - 2 * M, R.y1 - yC, M, e, compacto, W);
        R.cartas = K.cartas;
        R.trilho = K.trilho;
        R.cartasAlcance = K.alcance;

        // The bottom band runs from just below the rail to y1. The stage width follows the band
        // height, clamped, and the stage is centred in the window.
        int by = K.trilho.rect[1] + K.trilho.rect[3] + (compacto ? 2 : 4);
        int bh = R.y1 - by;
        int sw = compacto ? clamp(rd(bh * 0.95), 56, 90) : clamp(rd(bh * 1.08), 92, 150);
        int sx = fl((W - sw) / 2.0);
        int gapB = compacto ? 6 : 8;

        R.palco = new int[] { sx, by, sw, bh };

        // Only the text measure, title scale and cost/requirement joiner are set on this entry
        // before it is passed to ficha and detalhe.
        RacialTreeLayout.Entrada le = new RacialTreeLayout.Entrada();
        le.largura = e.largura;
        le.escTitulo = e.escTitulo;
        le.rot.fundir = e.rot.fundir;
        // The ficha fills the space from the stage's right gap to the right margin, and the
        // detalhe mirrors it from the left margin.
        int[] rF = { sx + sw + gapB, by, W - M - (sx + sw + gapB), bh };
        R.ficha = RacialTreeLayout.ficha(rF, e.item, le, compacto, !compacto);
        R.item = e.item;

        R.detalhe = RacialTreeLayout.detalhe(new int[] { M, by, sx - gapB - M, bh }, e.item, le, compacto);
        return R;
    }
}
