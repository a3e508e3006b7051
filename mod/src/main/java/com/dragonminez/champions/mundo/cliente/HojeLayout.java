package com.dragonminez.champions.mundo.cliente;

/**
 * A geometria da página do Hoje: cada retângulo é calculado aqui a partir das dimensões do ecrã.
 * Lógica pura, sem dependências.
 */
public final class HojeLayout {
    private HojeLayout() {}

    /** A origem da página. */
    public static final int X0 = 116;
    public static final int Y0 = 58;

    // ---- margens da página ----
    public static final int MARGEM_D = 22;
    public static final int RODAPE = 44;

    // ---- dimensões do bloco HOJE ----
    public static final int TOPO = 17;        // título
    public static final int EV_H = 14;        // uma pílula-evento
    public static final int CAB = 11;         // cabeçalho de coluna
    public static final int LINHA = 13;       // uma linha de conquista
    public static final int LINHAS = 3;
    public static final int BASE = 5;
    public static final int GAP_HOJE = 4;     // folga entre o bloco HOJE e o resto

    // ---- o bloco VOCÊ ----
    public static final int VOCE = 96;
    public static final int VOCE_COMPACTO = 52;
    public static final int GAP = 6;          // entre irmãos
    public static final int FEED_MIN = 106;   // abaixo disto o bloco VOCÊ encurta

    public static final int COLUNAS = 3;
    public static final int ESPACO_COL = 6;
    public static final int ICONE = 9;
    public static final int NOME_MIN = 36;    // o bônus cai antes do nome ficar mais estreito que isto
    public static final int TOAST_W = 262;
    public static final int TOAST_TXT = 41;
    public static final int TOAST_PILULA_H = 12;

    /** Retângulo de pixéis: origem + tamanho. */
    public record Ret(int x, int y, int w, int h) {
        public int dir() { return x + w; }
        public int baixo() { return y + h; }

        /** Os interiores não vazios dos dois sobrepõem-se. */
        public boolean cruza(Ret o) {
            // Empty rectangles never cross anything, and neither does null. Edges that only touch
            // do not count as crossing.
            return o != null && w > 0 && h > 0 && o.w > 0 && o.h > 0
                    && x < o.dir() && o.x < dir() && y < o.baixo() && o.y < baixo();
        }

        /**
         * Shared edges count as inside, because the comparisons are inclusive.
         */
        public boolean dentro(Ret o) {
            return x >= o.x && y >= o.y && dir() <= o.dir() && baixo() <= o.baixo();
        }
    }

    /** A página do Hoje: área total, bloco HOJE com eventos e colunas, bloco VOCÊ, feed e passo. */
    public record Pagina(Ret area, Ret hoje, Ret[] eventos, Ret[] colunas,
                         Ret voce, boolean voceCompacto, Ret feed, Ret passo) {}

    /** A altura do bloco HOJE. */
    public static int alturaHoje(int nEventos) {
        // Without events: 17 + 11 + 3·13 + 5 = 72. With at least one event, the pill and a 4px gap
        // add 18, giving 90.
        return TOPO + (nEventos > 0 ? EV_H + 4 : 0) + CAB + LINHAS * LINHA + BASE;
    }

    /** Calcula a página para um ecrã de W x H; o número de eventos fica limitado a 0..4. */
    public static Pagina pagina(int W, int H, boolean hoje, int nEventos) {
        int x = X0, y = Y0;
        // For W = 480, the width is 480 − 22 − 116 = 342.
        int w = W - MARGEM_D - x;
        int fim = H - RODAPE;
        // Negative counts become 0 and anything above 4 becomes 4, so the events row never gets
        // more than four pills.
        nEventos = Math.max(0, Math.min(4, nEventos));
        Ret area = new Ret(x, y, w, fim - y);

        Ret bloco = null;
        Ret[] ev = new Ret[0];
        Ret[] cols = new Ret[0];
        if (hoje) {
            int hh = alturaHoje(nEventos);
            bloco = new Ret(x, y, w, hh);
            ev = new Ret[nEventos];
            if (nEventos > 0) {
                // Side margins and 4px gaps between pills come out first. For w = 342 and 2
                // events: (342 − 12 − 4) / 2 = 163. Integer division leaves the remainder unused
                // on the right.
                int ew = (w - 2 * ESPACO_COL - (nEventos - 1) * 4) / nEventos;
                for (int i = 0; i < nEventos; i++) {
                    ev[i] = new Ret(x + ESPACO_COL + i * (ew + 4), y + TOPO, ew, EV_H);
                }
            }
            // Must match the event row counted in alturaHoje, or the columns drift off the block.
            int top = y + TOPO + (nEventos > 0 ? EV_H + 4 : 0);
            // For w = 342: (342 − 12 − 12) / 3 = 106 per column.
            int cw = (w - 2 * ESPACO_COL - (COLUNAS - 1) * ESPACO_COL) / COLUNAS;
            int ch = CAB + LINHAS * LINHA;
            cols = new Ret[COLUNAS];
            for (int i = 0; i < COLUNAS; i++) {
                cols[i] = new Ret(x + ESPACO_COL + i * (cw + ESPACO_COL), top, cw, ch);
            }
            y += hh + GAP_HOJE;
        }

        int vh = VOCE;
        // Only the HOJE page shrinks VOCÊ. It does so when a full-height VOCÊ would leave the feed
        // under FEED_MIN.
        boolean compacto = hoje && (fim - (y + VOCE + GAP)) < FEED_MIN;
        if (compacto) vh = VOCE_COMPACTO;
        Ret voce = new Ret(x, y, w, vh);

        int fy = y + vh + GAP;
        // The feed keeps at least 40px even if that pushes it below the footer line.
        int fh = Math.max(40, fim - fy);
        // For w = 342: min(188, 114) = 114, so the feed gets 342 − 114 − 6 = 222.
        int pw = Math.min(188, w / 3);
        int fw = w - pw - GAP;
        return new Pagina(area, bloco, ev, cols, voce, compacto,
                new Ret(x, fy, fw, fh),
                new Ret(x + fw + GAP, fy, pw, fh));
    }

    /** A linha k de uma coluna do bloco HOJE (depois do cabeçalho, {@link #LINHA} cada). */
    public static Ret linha(Ret coluna, int k) {
        // Height LINHA − 1 leaves a 1px gap between rows. k is not bounded by LINHAS.
        return new Ret(coluna.x, coluna.y + CAB + k * LINHA, coluna.w, LINHA - 1);
    }

    /**
     * As peças de uma linha de conquista — { ícone | nome | bônus | tempo | ir }. As peças da
     * direita são colocadas da borda para dentro (ir → tempo → bônus) e o nome fica com o resto;
     * se o nome ficar mais estreito que {@link #NOME_MIN}, o bônus cai.
     */
    public record Pecas(Ret icone, Ret nome, Ret bonus, Ret tempo, Ret ir) {}

    public static Pecas pecas(Ret l, int wBonus, int wTempo, int wIr) {
        Pecas p = pecas0(l, wBonus, wTempo, wIr);
        // The second pass drops only the bonus, which gives the name wBonus + 3 more pixels.
        return (wBonus > 0 && p.nome.w < NOME_MIN) ? pecas0(l, 0, wTempo, wIr) : p;
    }

    private static Pecas pecas0(Ret l, int wBonus, int wTempo, int wIr) {
        // Placement starts 1px inside the right edge. Each piece with a non-zero width consumes
        // its width plus a 3px gap. A zero-width piece takes no space and gets height 0.
        int d = l.dir() - 1;
        Ret ir = new Ret(d - wIr, l.y, wIr, wIr > 0 ? l.h - 1 : 0);
        if (wIr > 0) d -= wIr + 3;
        Ret tempo = new Ret(d - wTempo, l.y + 2, wTempo, wTempo > 0 ? 8 : 0);
        if (wTempo > 0) d -= wTempo + 3;
        Ret bonus = new Ret(d - wBonus, l.y, wBonus, wBonus > 0 ? 11 : 0);
        if (wBonus > 0) d -= wBonus + 3;
        Ret ic = new Ret(l.x + 2, l.y + 1, ICONE, ICONE);
        int nx = ic.dir() + 3;
        // The name starts 3px after the icon. Its width is clamped at 0 when the right-hand pieces
        // run past it.
        return new Pecas(ic, new Ret(nx, l.y + 2, Math.max(0, d - nx), 8), bonus, tempo, ir);
    }

    /**
     * O layout de um toast: as pílulas correm em linhas, quebrando quando não cabem, e os
     * destaques vêm depois, um por linha.
     */
    public record Toast(int altura, Ret[] pilulas, Ret[] destaques) {}

    /**
     * @param largurasTexto a largura do texto de cada pílula; {@code destaques} o número de linhas
     *     de destaque.
     */
    public static Toast toast(int[] largurasTexto, int destaques) {
        int max = 213;
        int x = TOAST_TXT, y = 22;
        Ret[] p = new Ret[largurasTexto.length];
        for (int i = 0; i < p.length; i++) {
            // 12px on the left and 6px on the right pad the text, e.g. text 50 → 68. The cap is
            // 213.
            int pw = Math.min(max, 12 + largurasTexto[i] + 6);
            // A break happens only if the pill is not first on its line, so an over-wide pill sits
            // alone instead of wrapping forever.
            if (x > TOAST_TXT && x + pw > TOAST_TXT + max) { x = TOAST_TXT; y += 14; } // quebra de linha
            p[i] = new Ret(x, y, pw, TOAST_PILULA_H);
            x += pw + 4;
        }
        // Moves below the last pill row: 12px of height plus 3px.
        if (p.length > 0) y += 15;
        // A negative count yields no highlight lines.
        Ret[] d = new Ret[Math.max(0, destaques)];
        for (int i = 0; i < d.length; i++) {
            d[i] = new Ret(TOAST_TXT, y, max, TOAST_PILULA_H);
            y += 13;
        }
        // 6px of bottom padding, with a floor of 44 even for an empty toast.
        return new Toast(Math.max(44, y + 6), p, d);
    }
}
