/*
 * Computes pixel positions and text fitting for a racial-tree menu from the screen width and
 * height plus an Entrada of measuring callbacks and content; nothing is drawn here. calcular is
 * the entry point: it builds the header with cabecalho, the main tab row with abasPrincipais and
 * the navigation cells, then either one techniques area or the sub-tabs, five cards with their
 * connecting track, and a central stage between a detail panel and an info sheet. Text is measured
 * only through the Medida callback, then truncated by caber or wrapped by quebrar. Rects are int
 * arrays {x, y, width, height} and points are {x, y}. When the info sheet overflows, the item is
 * rewritten and laid out again, first by ficha and then by calcular.
 */
package com.dragonminez.champions.linhagem.client.menu;

import com.dragonminez.client.gui.character.util.HubNavLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BinaryOperator;

public final class RacialTreeLayout {

    /**
     * Array order matches the index constants TECNICAS through COMPENDIO, and GUIAS is taken from
     * its length, so adding an id adds a tab to abasPrincipais.
     */
    public static final String[] GUIA_ID = {"tecnicas", "linhagem", "ultimates", "compendio"};
    public static final int TECNICAS = 0;
    public static final int LINHAGEM = 1;
    public static final int ULTIMATES = 2;
    public static final int COMPENDIO = 3;
    public static final int GUIAS = GUIA_ID.length;

    /**
     * Returns the rendered pixel width of a string; every fit and wrap decision here goes through
     * it.
     */
    public interface Medida {
        int largura(String texto);
    }

    /**
     * Returns the title box for a scale; cabecalho reads index 0 as the width and index 1 as the
     * height.
     */
    public interface Titulo {
        int[] caixa(double esc);
    }

    private static final String RETIC = "…";

    private RacialTreeLayout() {
    }

    /**
     * Restricts v to [a, b]; if a exceeds b the result is a, because max is applied last.
     */
    private static int clamp(int v, int a, int b) {
        return Math.max(a, Math.min(b, v));
    }

    /**
     * Floors toward negative infinity, unlike an int cast: -1.5 gives -2, not -1.
     */
    private static int fl(double v) {
        return (int) Math.floor(v);
    }

    /**
     * Rounds half up through Math.round: 2.5 gives 3 and -2.5 gives -2.
     */
    private static int rd(double v) {
        return (int) Math.round(v);
    }


    /**
     * Null becomes empty, and text that already fits is returned unchanged. Otherwise trailing
     * characters are dropped until text plus ellipsis fits, stopping at one character. Example
     * with 6 px characters and w = 20: "abcdef" is 36 wide, and trimming reaches "ab" + ellipsis =
     * 18, giving "ab…".
     */
    public static String caber(Medida l, String s, int w) {
        s = s == null ? "" : s;
        if (l.largura(s) <= w) return s;
        String t = s;
        while (t.length() > 1 && l.largura(t + RETIC) > w)
            t = t.substring(0, t.length() - 1);
        // Tested after trimming, so a width too small for the ellipsis alone yields an empty
        // string.
        if (l.largura(RETIC) > w) return "";
        return t + RETIC;
    }

    /**
     * Greedy word wrap on whitespace runs: a word joins the current line while the joined width
     * stays within w, otherwise it starts a new line. max <= 0 means no line cap. Null or blank
     * input gives an empty list.
     */
    public static List<String> quebrar(Medida l, String s, int w, int max) {
        List<String> out = new ArrayList<>();
        String atual = "";
        String[] palavras = (s == null ? "" : s).split("\\s+");
        for (String pal : palavras) {
            if (pal.isEmpty()) continue;
            String p = pal;
            // Words wider than the line are broken into pieces that fit.
            while (l.largura(p) > w && p.length() > 1) {
                // Searches downward for the longest prefix that fits, but never below one
                // character. With 6 px characters and w = 20, "abcdefgh" emits "abc" and "def",
                // and the remaining "gh" (12 px) goes on to the joining step below.
                int k = p.length() - 1;
                while (k > 1 && l.largura(p.substring(0, k)) > w) k--;
                // Any pending line is emitted first so the pieces stay in word order.
                if (!atual.isEmpty()) {
                    out.add(atual);
                    atual = "";
                }
                out.add(p.substring(0, k));
                p = p.substring(k);
            }
            String t = atual.isEmpty() ? p : atual + " " + p;
            if (l.largura(t) <= w) atual = t;
            else {
                out.add(atual);
                atual = p;
            }
        }
        if (!atual.isEmpty()) out.add(atual);
        // With five lines and max 3, the first three are kept, and the third becomes caber of
        // itself plus " …", so the truncation mark fits the width.
        if (max > 0 && out.size() > max) {
            out = new ArrayList<>(out.subList(0, max));
            out.set(max - 1, caber(l, out.get(max - 1) + " " + RETIC, w));
        }
        return out;
    }


    /**
     * Screens at least 560 wide get a 22 px side margin, narrower ones 14.
     */
    public static int margem(int W) {
        return W >= 560 ? 22 : 14;
    }

    /**
     * Heights under 300 switch every layout step to its compact sizes.
     */
    public static boolean compacto(int H) {
        return H < 300;
    }

    /**
     * Tab width steps with screen width; for example W = 700 gives 96.
     */
    public static int larguraGuia(int W) {
        return W >= 760 ? 104 : W >= 680 ? 96 : W >= 600 ? 88 : 74;
    }

    /**
     * Tabs run from the left margin with a 3 px gap. A non-positive H is treated as 360, which is
     * the non-compact size. Example W = 700: M = 22 and width 96, so tab 2 sits at x = 22 + 2 * 99
     * = 220.
     */
    public static Guia[] abasPrincipais(int W, int H) {
        int M = margem(W);
        int w = larguraGuia(W);
        boolean c = compacto(H <= 0 ? 360 : H);
        int h = c ? 18 : 22;
        int y = c ? 53 : 55;
        Guia[] g = new Guia[GUIAS];
        for (int i = 0; i < GUIAS; i++)
            g[i] = new Guia(GUIA_ID[i], new int[]{M + i * (w + 3), y, w, h});
        return g;
    }

    /**
     * Y just below the first tab plus a 3 or 4 px gap; for H = 360 that is 55 + 22 + 4 = 81.
     */
    public static int abaixoDasGuias(int W, int H) {
        int[] g0 = abasPrincipais(W, H)[0].rect;
        return g0[1] + g0[3] + (compacto(H) ? 3 : 4);
    }

    /**
     * Distance of that y below 56; for H = 360 it is 81 - 56 = 25.
     */
    public static int reservaTecnicas(int W, int H) {
        return abaixoDasGuias(W, H) - 56;
    }


    /**
     * A tab id with its rect; the array is stored as passed.
     */
    public static final class Guia {
        public final String id;
        public final int[] rect;

        Guia(String id, int[] rect) {
            this.id = id;
            this.rect = rect;
        }
    }

    /**
     * Header output filled by cabecalho: rects for the emblem, chip, counters and separator; text
     * points for the labels and value; one small rect per pip and per diamond.
     */
    public static final class Cab {
        public int[] emblema;
        public int tituloX, tituloY, tituloW, tituloH;
        public double tituloEsc;
        public String tracoTexto;
        public boolean tracoCompleto;
        public int[] tracoRect;
        public String prRotulo;
        public int[] prPos, prValor, prRect;
        public final List<int[]> pips = new ArrayList<>();
        public int[] sep;
        public String ksRotulo;
        public int[] ksPos, ksRect;
        public final List<int[]> losangos = new ArrayList<>();
        public String prestigioTexto;
        public int[] prestigioPos;
        public int prestigioW;
    }

    /**
     * Default label strings and two text joiners, fundir for cost plus requirement and pvpNoTexto
     * for effect plus PvP; callers may replace any of them through Entrada.rot.
     */
    public static final class Rotulos {
        public String pr = "PONTOS RACIAIS";
        public String prCurto = "PR";
        public String ks = "KEYSTONES";
        public String ksCurto = "KS";
        public String tracoInato = "TRAÇO INATO";
        public String prestigio1 = "PRESTÍGIO 1";
        public BinaryOperator<String> fundir = (custo, req) -> custo + " · pede " + req;
        public BinaryOperator<String> pvpNoTexto = (e, pvp) -> e + " PvP: " + pvp + ".";
    }

    /**
     * The emblem is fixed, the title starts at x = 50, and the trait chip follows 8 px after the
     * title. The counter block is right-aligned so that it ends at xr = W - 70.
     */
    public static Cab cabecalho(int W, Entrada e) {
        Medida l = e.largura;
        Rotulos rot = e.rot;
        final int pipsW = 61;
        final int losW = 23;
        final int PR_P = 5, KS_P = 5, SEP_G = 15;
        final int xr = W - 70;
        // Fourteen pips in groups of 7, 4 and 3, each 4 px apart, with 2 px extra after each
        // group.
        final int[] GRUPOS = {7, 4, 3};

        record Cont(String lPR, String lKS, int wPR, int wKS, int total) {
        }
        // Measures the counter block with full or short labels: PR label, pips, value text, then a
        // 15 px gap, the KS label and the diamonds.
        java.util.function.Function<Boolean, Cont> montar = curto -> {
            String lPR = curto ? rot.prCurto : rot.pr;
            String lKS = curto ? rot.ksCurto : rot.ks;
            // "14/14" is measured as the space reserved for the value text, whatever the actual
            // value is.
            int wPR = l.largura(lPR) + PR_P + pipsW + PR_P + l.largura("14/14");
            int wKS = l.largura(lKS) + KS_P + losW;
            return new Cont(lPR, lKS, wPR, wKS, wPR + SEP_G + wKS);
        };

        Cab cab = new Cab();
        cab.emblema = new int[]{22, 25, 22, 22};
        final int xt = 50;
        final int yC = 30;

        boolean curto = false;
        double esc = 1.5;
        Cont cont = montar.apply(false);
        String chipFull = e.traco == null ? "" : e.traco;
        String chip = chipFull;
        int[] tw = e.titulo.caixa(1.5);
        // Try progressively more compact header variants until title and chip fit beside the counters.
        for (Object[] t : new Object[][]{
                {false,       1.5, chipFull}, {true,  1.5, chipFull},
                {true,        1.0, chipFull}, {true,  1.5, rot.tracoInato},
                {true,        1.0, rot.tracoInato}}) {
            curto = (Boolean) t[0];
            cont = montar.apply(curto);
            esc = (Double) t[1];
            tw = e.titulo.caixa(esc);
            chip = (String) t[2];
            // Fit test: title start, title width, 8 px gap, chip width with 20 px padding, and a
            // 12 px margin must end at or before the counter block's left edge. If no variant
            // passes, the last one (short labels, scale 1.0, generic trait label) stays in force.
            if (xt + tw[0] + 8 + (l.largura(chip) + 20) + 12 <= xr - cont.total)
                break;
        }
        cab.tituloX = xt;
        // Centres the title vertically in the 22 px band starting at y = 25, which is the emblem's
        // band.
        cab.tituloY = 25 + fl((22 - tw[1]) / 2.0);
        cab.tituloEsc = esc;
        cab.tituloW = tw[0];
        cab.tituloH = tw[1];

        cab.tracoTexto = chip;
        // True only when the chip shows the caller's full trait text rather than the generic
        // label.
        cab.tracoCompleto = chip.equals(chipFull);
        cab.tracoRect = new int[]{xt + tw[0] + 8, 30, l.largura(chip) + 20, 12};

        int cx = xr - cont.total;
        int px = cx + l.largura(cont.lPR) + PR_P;
        for (int n : GRUPOS) {
            for (int i = 0; i < n; i++) {
                cab.pips.add(new int[]{px, yC - 1, 3, 9});
                px += 4;
            }
            px += 2;
        }
        cab.prRotulo = cont.lPR;
        cab.prPos = new int[]{cx, yC};
        cab.prValor = new int[]{cx + l.largura(cont.lPR) + PR_P + pipsW + PR_P, yC};
        cab.prRect = new int[]{cx, yC - 1, cont.wPR, 10};
        // Skips the PR block and the 15 px gap; the separator is drawn 8 px left of where the KS
        // block starts.
        cx += cont.wPR + SEP_G;
        cab.sep = new int[]{cx - 8, 27, 1, 14};
        int d1 = cx + l.largura(cont.lKS) + KS_P;
        cab.ksRotulo = cont.lKS;
        cab.ksPos = new int[]{cx, yC};
        cab.ksRect = new int[]{cx, yC - 1, cont.wKS, 10};
        // Two 9 px diamonds 14 px apart, placed after the KS label.
        cab.losangos.add(new int[]{d1, yC - 1, 9, 9});
        cab.losangos.add(new int[]{d1 + 14, yC - 1, 9, 9});

        if (e.prestigioPendente) {
            int lw = l.largura(rot.prestigio1);
            int[] d2 = cab.losangos.get(1);
            cab.prestigioTexto = rot.prestigio1;
            // Centres the prestige label under the second diamond, but limits x so the label ends
            // at least 24 px before the screen edge.
            cab.prestigioPos = new int[]{
                    Math.min(W - 24 - lw, d2[0] + 4 - fl(lw / 2.0)), 40};
            cab.prestigioW = lw;
        }
        return cab;
    }


    /**
     * cabe and soNumero are always opposites; soNumero marks a tab too narrow for its text.
     */
    public static final class Sub {
        public int c;
        public int[] rect;
        public int[] numero, nome;
        public int[] papel;
        public final List<int[]> pips = new ArrayList<>();
        public boolean cabe;
        public boolean soNumero;
    }

    /**
     * Each tab asks for 19 px of text offset plus its wider text (verb, or role when not compact)
     * plus 6. The four tabs share w minus three 2 px gaps.
     */
    public static Sub[] subAbas(int x, int y, int w, int h, Entrada e, boolean compacto) {
        Medida l = e.largura;
        String[][] cs = e.caminhos;
        final int gap = 2;
        int n = cs.length;
        int[] pede = new int[n];
        for (int i = 0; i < n; i++) {
            int verbo = l.largura(cs[i][0]);
            int papel = compacto ? 0 : l.largura(cs[i][1]);
            pede[i] = 19 + Math.max(verbo, papel) + 6;
        }
        // Equal share, e.g. w = 400 gives livre = 394 and igual = 98.
        int igual = fl((w - gap * 3) / 4.0);
        int livre = w - gap * 3;
        // Out-of-range aba values are pulled into 0..3.
        int sel = clamp(e.aba, 0, 3);
        int[] larg = new int[n];
        int soma;
        boolean todosCabem = true;
        soma = 0;
        for (int p : pede) {
            if (p > igual) todosCabem = false;
            soma += p;
        }
        if (todosCabem) {
            for (int i = 0; i < n; i++) larg[i] = igual;
            // The last tab takes the rounding remainder: 394 - 3 * 98 = 100.
            if (n == 4) larg[3] = livre - igual * 3;
        } else if (soma <= livre) {
            // Spare room is split in quarters on top of each request, and the fourth tab again
            // absorbs the remainder.
            int extra = fl((livre - soma) / 4.0);
            for (int i = 0; i < n; i++) larg[i] = pede[i] + extra;
            if (n == 4) larg[3] = livre - larg[0] - larg[1] - larg[2];
        } else {
            // Not enough room: the selected tab gets what it needs, the rest share the remainder.
            int resto = fl((livre - pede[sel]) / 3.0);
            int tot = 0;
            for (int i = 0; i < n; i++) {
                larg[i] = (i == sel) ? pede[i] : resto;
                tot += larg[i];
            }
            // The selected tab absorbs the rounding loss. Example: livre = 394 and request 150
            // give resto = 81, and the total 393 leaves 1 more for the selected tab.
            larg[sel] += livre - tot;
        }
        Sub[] out = new Sub[n];
        int sx = x;
        for (int i = 0; i < n; i++) {
            int sw = larg[i];
            Sub r = new Sub();
            r.c = i;
            r.rect = new int[]{sx, y, sw, h};
            r.numero = new int[]{sx + 6, y + 4, 9, 9};
            r.nome = new int[]{sx + 19, y + 5};
            r.papel = compacto ? null : new int[]{sx + 19, y + 15};
            r.cabe = pede[i] <= sw;
            r.soNumero = pede[i] > sw;
            // Five progress pips fill the width minus 12 of margin and 8 for four 2 px gaps; sw =
            // 100 gives pips 16 wide.
            int pw = fl((sw - 12 - 8) / 5.0);
            for (int k = 0; k < 5; k++)
                r.pips.add(new int[]{sx + 6 + k * (pw + 2),
                        y + h - (compacto ? 4 : 5),
                        pw, 2});
            out[i] = r;
            sx += sw + gap;
        }
        return out;
    }


    public static final class NomeLinha {
        public final String s;
        public final int x, y;

        NomeLinha(String s, int x, int y) {
            this.s = s;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * One card: i is its index, k marks the keystone at index 4, and nomeCabe tells whether the
     * wrapped name clears the state bar.
     */
    public static final class Carta {
        public int i;
        public boolean k;
        public int[] rect;
        public int[] icone;
        public int[] custo;
        public int[] estado;
        public final List<NomeLinha> nome = new ArrayList<>();
        public boolean nomeCabe;
    }

    /**
     * A polyline from card de to card para; de = -1 marks the entry stub before the first card.
     */
    public static final class Trecho {
        public final int de, para;
        public final int[][] pts;

        Trecho(int de, int para, int[][] pts) {
            this.de = de;
            this.para = para;
            this.pts = pts;
        }
    }

    public static final class Trilho {
        public int[] rect;
        public int[][] pontos;
        public final List<Trecho> trilhos = new ArrayList<>();
    }

    /**
     * Internal bundle of the cards, their height, the track, and the span they cover.
     */
    private static final class Cartas {
        Carta[] cartas;
        int h;
        Trilho trilho;
        int[] alcance;
    }

    /**
     * Compact cards are 48 high, with widths derived from w. Otherwise height is 42% of the
     * available height clamped to 96..132, width is 0.9 h clamped to 90..112, and the keystone is
     * 28 wider. Example hDisp = 250: h = 105, cw = 94, wk = 122, and with gap 10 the total is 538,
     * centred in w.
     */
    private static Cartas cartas(int x, int y, int w, int hDisp, Entrada e, boolean compacto, int W) {
        Medida l = e.largura;
        int gap = compacto ? 6 : W >= 760 ? 14 : 10;
        int h = compacto ? 48 : clamp(rd(hDisp * 0.42), 96, 132);
        int cw = compacto ? clamp(fl((w - 4 * gap - 20) / 5.0), 56, 80)
                : clamp(fl(h * 0.9), 90, 112);
        int wk = cw + (compacto ? 20 : 28);
        int total = 4 * cw + wk + 4 * gap;
        int x0 = x + fl((w - total) / 2.0);

        int ic = compacto ? 24 : 32;
        Carta[] C = new Carta[5];
        int cx = x0, i = 0;
        // The last card is the keystone and is wider than the others.
        for (double ww : new double[]{cw, cw, cw, cw, wk}) {
            int wi = (int) ww;
            Carta r = new Carta();
            r.i = i;
            r.k = (i == 4);
            r.rect = new int[]{cx, y, wi, h};
            // Height beyond 96 is spread a third above the icon and a third between the icon and
            // the name.
            int sobra = compacto ? 0 : h - 96;
            int topo = 7 + fl(sobra / 3.0);
            r.icone = new int[]{cx + fl((wi - ic) / 2.0), y + (compacto ? 4 : topo), ic, ic};
            r.custo = new int[]{cx + wi - 5, y + 4};
            r.estado = new int[]{cx + 5, y + h - (compacto ? 15 : 17), wi - 10, 11};
            if (!compacto) {
                // Names wrap to card width minus 8 with no line cap; missing or null names become
                // empty.
                List<String> linhas = quebrar(l,
                        i < e.nomes.length && e.nomes[i] != null ? e.nomes[i] : "", wi - 8, 0);
                int yn = r.icone[1] + ic + 5 + fl(sobra / 3.0);
                for (int k = 0; k < linhas.size(); k++)
                    r.nome.add(new NomeLinha(linhas.get(k),
                            cx + fl((wi - l.largura(linhas.get(k))) / 2.0),
                            yn + k * 10));
                // False when the name lines would come within 2 px of the state bar.
                r.nomeCabe = yn + linhas.size() * 10 <= r.estado[1] - 2;
            } else
                r.nomeCabe = true;
            C[i] = r;
            cx += wi + gap;
            i++;
        }
        int ry = y + h + 3;
        // Three track rows: meio in the middle, A on top, B at the bottom. Card 1 anchors on A and
        // card 2 on B, so branches 0 to 1 and 0 to 2 split, rejoin at card 3, then run level to
        // the keystone.
        int meio = ry + 5, A = ry + 1, B = ry + 9;
        int[] cxs = new int[5];
        for (int k = 0; k < 5; k++) cxs[k] = C[k].rect[0] + fl(C[k].rect[2] / 2.0);
        Trilho t = new Trilho();
        t.pontos = new int[][]{
                {cxs[0], meio}, {cxs[1], A}, {cxs[2], B}, {cxs[3], meio}, {cxs[4], meio}};
        t.trilhos.add(new Trecho(-1, 0, new int[][]{{C[0].rect[0] + 4, meio}, {cxs[0] - 2, meio}}));
        t.trilhos.add(new Trecho(0, 1, new int[][]{
                {cxs[0] + 2, meio}, {cxs[0] + 6, A}, {cxs[1] - 2, A}}));
        t.trilhos.add(new Trecho(0, 2, new int[][]{
                {cxs[0] + 2, meio}, {cxs[0] + 6, B}, {cxs[2] - 2, B}}));
        t.trilhos.add(new Trecho(1, 3, new int[][]{
                {cxs[1] + 2, A}, {cxs[3] - 6, A}, {cxs[3] - 2, meio}}));
        t.trilhos.add(new Trecho(2, 3, new int[][]{
                {cxs[2] + 2, B}, {cxs[3] - 6, B}, {cxs[3] - 2, meio}}));
        t.trilhos.add(new Trecho(3, 4, new int[][]{{cxs[3] + 2, meio}, {cxs[4] - 2, meio}}));
        // Track band spans all cards, 11 px high, 3 px below them.
        t.rect = new int[]{x0, ry, total, 11};

        Cartas out = new Cartas();
        out.cartas = C;
        out.h = h;
        out.trilho = t;
        out.alcance = new int[]{x0, y, total, h};
        return out;
    }


    public static final class DetalheLinha {
        public final String s;
        public final boolean forte;

        DetalheLinha(String s, boolean forte) {
            this.s = s;
            this.forte = forte;
        }
    }

    /**
     * altura is the full height of the text lines and may exceed the height of vista, which is
     * whole 10 px lines.
     */
    public static final class Detalhe {
        public int[] rect;
        public final List<NomeLinha> titulo = new ArrayList<>();
        public int[] vista;
        public final List<DetalheLinha> linhas = new ArrayList<>();
        public int altura;
    }

    /**
     * The title is wrapped to at most two lines at width iw / esc, because it is drawn scaled by
     * esc, with line spacing 8 * esc + 2. An escTitulo of 0 is treated as 1.
     */
    public static Detalhe detalhe(int[] rect, RacialTreeRules.Item item, Entrada e, boolean compacto) {
        Medida l = e.largura;
        final int PAD = 7, LH = 10;
        int x = rect[0], y = rect[1], w = rect[2], h = rect[3];
        int ix = x + PAD, iw = w - PAD * 2;
        double esc = e.escTitulo == 0 ? 1.0 : e.escTitulo;

        Detalhe P = new Detalhe();
        P.rect = rect;
        int hT = rd(8 * esc) + 2;
        List<String> linhas = item != null ? quebrar(l, item.nome(), fl(iw / esc), 2) : List.of();
        for (int i = 0; i < linhas.size(); i++)
            P.titulo.add(new NomeLinha(linhas.get(i), ix, y + 6 + i * hT));
        // At least one title line of height is reserved even without an item, so the body does not
        // move up.
        int yy = y + 6 + Math.max(1, linhas.size()) * hT + 4;
        // Rounded down to whole lines: y = 100, h = 120, yy = 122 gives 9.3, so 90 px.
        P.vista = new int[]{ix, yy, iw, Math.max(0, fl((y + h - 5 - yy) / 10.0) * LH)};
        if (item != null) {
            // Strong lines come from item.r() and plain lines from item.e(), wrapped 4 px narrower
            // than the panel.
            for (String s : quebrar(l, item.r(), iw - 4, 0)) P.linhas.add(new DetalheLinha(s, true));
            // Blank spacer between the two texts only outside compact mode.
            if (!compacto) P.linhas.add(new DetalheLinha("", false));
            for (String s : quebrar(l, item.e(), iw - 4, 0)) P.linhas.add(new DetalheLinha(s, false));
        }
        P.altura = P.linhas.size() * LH;
        return P;
    }


    /**
     * rotulo is null on continuation lines and in compact mode; valorX is -1 in compact mode,
     * where label and value form one string.
     */
    public static final class FichaLinha {
        public final String rotulo, s;
        public final int[] pos;
        public final int valorX;

        FichaLinha(String rotulo, String s, int[] pos, int valorX) {
            this.rotulo = rotulo;
            this.s = s;
            this.pos = pos;
            this.valorX = valorX;
        }
    }

    public static final class Ficha {
        public int[] rect;
        public int[] redist;
        public int[] botao;
        public final List<FichaLinha> linhas = new ArrayList<>();
        public int fim;
        public boolean cabe;
    }

    /**
     * Buttons stack up from 5 px above the bottom: the optional redistribution button first, then
     * the main button above it. Info lines run down from the top, and cabe records whether they
     * stop 2 px above the main button.
     */
    public static Ficha ficha(int[] rect, RacialTreeRules.Item item, Entrada e, boolean compacto, boolean comRedist) {
        Medida l = e.largura;
        final int PAD = 7, LH = 10;
        int x = rect[0], y = rect[1], w = rect[2], h = rect[3];
        int ix = x + PAD, iw = w - PAD * 2;

        Ficha F = new Ficha();
        F.rect = rect;
        int yb = y + h - 5;
        int hr = compacto ? 12 : 13;
        if (comRedist) {
            F.redist = new int[]{ix, yb - hr, iw, hr};
            yb -= hr + (compacto ? 2 : 3);
        }
        F.botao = new int[]{ix, yb - (compacto ? 16 : 18), iw, compacto ? 16 : 18};

        List<RacialTreeRules.Info> info = item != null ? item.info() : List.of();
        int yy = y + 6;
        if (compacto) {
            // Two entries share a line when both fit; otherwise one entry per step.
            Object junto = null, linhas = null;
            // Steps by 2 when the pair was drawn as one joined line, else by 1, so an unpaired
            // second entry leads the next pair. With entries A, B, C: if "A · B" fits, C follows
            // alone; if not, A wraps alone and B, C are tried next.
            for (int i = 0; i < info.size();
                 i += linhas instanceof List<?> && ((List<?>) linhas).size() == 1
                         && ((List<?>) linhas).get(0).equals(junto) ? 2 : 1) {
                List<String> par = new ArrayList<>();
                for (int k = i; k < Math.min(info.size(), i + 2); k++)
                    par.add(info.get(k).rotulo() + " " + info.get(k).valor());
                junto = String.join(" · ", par);
                linhas = par.size() == 2 && l.largura((String) junto) <= iw
                        ? List.of((String) junto)
                        : quebrar(l, par.get(0), iw, 0);
                for (String s : (List<String>) linhas) {
                    F.linhas.add(new FichaLinha(null, s, new int[]{ix, yy}, -1));
                    yy += LH;
                }
            }
        } else {
            int col = 0;
            // Label column is the widest label plus 4 px, and values wrap in the width left after
            // it.
            for (RacialTreeRules.Info n : info) col = Math.max(col, l.largura(n.rotulo()));
            col += 4;
            for (RacialTreeRules.Info n : info) {
                List<String> vs = quebrar(l, n.valor(), iw - col, 0);
                for (int k = 0; k < vs.size(); k++) {
                    F.linhas.add(new FichaLinha(k == 0 ? n.rotulo() : null, vs.get(k),
                            new int[]{ix, yy}, ix + col));
                    yy += LH;
                }
            }
        }
        F.fim = yy;
        F.cabe = yy <= F.botao[1] - 2;
        // When it overflows, merge requirements into the cost line and lay out again.
        if (!F.cabe && item != null && item.temInfo("requisitos") && !item.fundido()) {
            // Guarded by fundido(), and the rebuilt item is made with comInfo(novo, true) before
            // ficha recurses with the same arguments.
            RacialTreeRules.Info req = item.info("requisitos"), custo = item.info("custo");
            List<RacialTreeRules.Info> novo = new ArrayList<>();
            for (RacialTreeRules.Info n : info)
                if (!n.tipo().equals("requisitos") && !n.tipo().equals("custo")) novo.add(n);
            // The merged entry goes last. It takes the cost label when present, otherwise the
            // requirements label. Its value is fundir of both, e.g. "3 PR · pede Nível 5", or just
            // the requirement when there is no cost.
            String rotCusto = custo != null ? custo.rotulo() : req.rotulo();
            novo.add(new RacialTreeRules.Info("custo",
                    custo != null ? custo.rotulo() : rotCusto,
                    custo != null ? e.rot.fundir.apply(custo.valor(), req.valor()) : req.valor()));
            return ficha(rect, item.comInfo(novo, true), e, compacto, comRedist);
        }
        return F;
    }


    /**
     * largura and titulo have no default and are dereferenced by cabecalho, so they must be set
     * before calcular. Each caminhos row holds a verb at index 0 and a role at index 1.
     */
    public static final class Entrada {
        public Medida largura;
        public Titulo titulo;
        public String traco = "";
        public boolean prestigioPendente;
        public int guia = LINHAGEM;
        public int aba;
        public String[][] caminhos = new String[0][];
        public String[] nomes = new String[0];
        public RacialTreeRules.Item item;
        public double escTitulo = 1.0;
        public int nRacas = 10;
        public Rotulos rot = new Rotulos();
    }

    /**
     * Which fields are filled depends on the tab: racas only for COMPENDIO; tecnicas only for
     * TECNICAS, which returns before sub, cartas, ficha and detalhe are set. dicasY is null below
     * 400 height. item holds the possibly rewritten item.
     */
    public static final class Resultado {
        public int W, H, M;
        public int y1;
        public boolean compacto;
        public Integer dicasY;
        public Cab cab;
        public Guia[] guias, nav;
        public int[][] racas;
        public int[] tecnicas;
        public Sub[] sub;
        public Carta[] cartas;
        public Trilho trilho;
        public int[] cartasAlcance;
        public int[] palco;
        public Ficha ficha;
        public Detalhe detalhe;
        public RacialTreeRules.Item item;
    }

    public static Resultado calcular(int W, int H, Entrada e) {
        boolean compacto = compacto(H);
        int M = margem(W);
        Resultado R = new Resultado();
        R.W = W;
        R.H = H;
        R.compacto = compacto;
        R.M = M;
        R.cab = cabecalho(W, e);
        R.guias = abasPrincipais(W, H);
        String[] ids = {"party", "stats", "artifacts", "skills", "quests", "missions", "minigames", "config"};
        // Eight navigation cells come from HubNavLayout, with null as the last argument.
        int[][] cells = HubNavLayout.cells(W, H, ids.length, null);
        R.nav = new Guia[ids.length];
        for (int i = 0; i < ids.length; i++) R.nav[i] = new Guia(ids[i], cells[i]);
        R.dicasY = H >= 400 ? Integer.valueOf(H - 50) : null;
        // y1 is the bottom limit for content: H - 43 when compact, H - 56 when tall enough for the
        // hints row, else H - 44.
        int y1 = compacto ? H - 43 : (H >= 400 ? H - 56 : H - 44);
        R.y1 = y1;

        int[] g0 = R.guias[0].rect;
        int[] gN = R.guias[R.guias.length - 1].rect;
        int xF = gN[0] + gN[2];

        if (e.guia == COMPENDIO) {
            int n = e.nRacas > 0 ? e.nRacas : 10;
            int t0 = compacto ? 16 : 20;
            int gp = compacto ? 2 : 3;
            // Race icons are sized so n of them fit between 8 px past the last tab and the right
            // margin, kept between 10 and 16 or 20. Example W = 700: the tabs end at 415, (700 -
            // 22 - 423 - 27) / 10 = 22, so t = 20, tot = 227 and x0 = 451. The icons are centred
            // on the tab row.
            int t = Math.max(10, Math.min(t0, Math.floorDiv(W - M - (xF + 8) - (n - 1) * gp, n)));
            int tot = n * t + (n - 1) * gp;
            int x0 = Math.max(xF + 8, W - M - tot);
            R.racas = new int[n][];
            for (int i = 0; i < n; i++)
                R.racas[i] = new int[]{x0 + i * (t + gp), g0[1] + fl((g0[3] - t) / 2.0), t, t};
        }

        // Same y as abaixoDasGuias.
        int ySub = g0[1] + g0[3] + (compacto ? 3 : 4);
        if (e.guia == TECNICAS) {
            R.tecnicas = new int[]{M, ySub, W - 2 * M, y1 - ySub};
            return R;
        }

        R.sub = subAbas(M, ySub, W - 2 * M, compacto ? 20 : 30, e, compacto);
        // Cards start below the 20 or 30 px sub-tabs plus a 6 or 7 px gap.
        int yC = ySub + (compacto ? 20 : 30) + (compacto ? 6 : 7);
        Cartas K = cartas(M, yC, W - 2 * M, y1 - yC, e, compacto, W);
        R.cartas = K.cartas;
        R.trilho = K.trilho;
        R.cartasAlcance = K.alcance;

        int by = K.trilho.rect[1] + K.trilho.rect[3] + (compacto ? 2 : 4);
        int bh = y1 - by;
        // Stage width follows the remaining height (0.95 or 1.08 times) within bounds, and the
        // stage is centred horizontally.
        int sw = compacto ? clamp(rd(bh * 0.95), 56, 90) : clamp(rd(bh * 1.08), 92, 150);
        int sx = fl((W - sw) / 2.0);
        int gapB = compacto ? 6 : 8;
        R.palco = new int[]{sx, by, sw, bh};

        // Redistribution button everywhere except the compendium; in compact mode only for trait
        // items.
        boolean comRedist = e.guia != COMPENDIO
                && (!compacto || (e.item != null && e.item.traco()));
        // The info sheet fills from the stage's right side to the right margin, and the detail
        // panel fills from the left margin to the stage.
        int[] rF = {sx + sw + gapB, by, W - M - (sx + sw + gapB), bh};
        RacialTreeRules.Item item = e.item;
        R.ficha = ficha(rF, item, e, compacto, comRedist);
        // Still overflowing: move the PvP entry into the effect text.
        if (!R.ficha.cabe && item != null && item.temInfo("pvp")) {
            String pvp = item.info("pvp").valor();
            List<RacialTreeRules.Info> novo = new ArrayList<>();
            for (RacialTreeRules.Info n : item.info())
                if (!n.tipo().equals("pvp")) novo.add(n);
            // Only one more layout follows, so ficha.cabe may still be false afterwards.
            item = item.comEfeito(e.rot.pvpNoTexto.apply(item.e(), pvp), novo);
            R.ficha = ficha(rF, item, e, compacto, comRedist);
        }
        R.item = item;
        // Uses the possibly rewritten item, so the detail panel shows the PvP text appended to the
        // effect.
        R.detalhe = detalhe(new int[]{M, by, sx - gapB - M, bh}, item, e, compacto);
        return R;
    }
}
