/*
 * Computes pixel geometry for a knockout bracket inside a given area and answers position queries
 * about it. calcular walks a list of mode and first-visible-round candidates, and for each one
 * tries spacing presets from loosest to tightest through tentar. tentar either rejects the
 * candidate because columns would be too narrow, or builds a Resultado. The first result that
 * needs no vertical scroll is centred and returned; otherwise the shortest wins, with further
 * fallbacks that hide earlier rounds. Callers then ask the Resultado for plate rectangles,
 * connector paths and scroll offsets, all derived from its column positions and spacing fields.
 */
package com.dragonminez.champions.torneio.cliente.tela;

import java.util.Arrays;

public final class ChaveLayout {

    /**
     * Layout modes: ESPELHO puts the two halves on opposite sides of a centred final, BLOCO places
     * columns for one half only, and UNICA stacks both halves in one set of columns.
     */
    public static final int ESPELHO = 0;
    public static final int BLOCO = 1;
    public static final int UNICA = 2;

    /**
     * Plate width limits in pixels: tentar rejects widths below the floor, caps them at PW_MAX,
     * and sets semente once width reaches PW_SEMENTE.
     */
    public static final int PW_MIN = 64;
    public static final int PW_MAX = 150;
    public static final int PW_SEMENTE = 88;
    public static final int PW_ESPELHO = 76;

    /**
     * FAIXA is the width of the strip standing in for collapsed rounds, and ROTULO the height of
     * header and legend labels. seloPrimeira is set only when gi is at least SELO + 2.
     */
    public static final int FAIXA = 12;
    public static final int ROTULO = 10;
    public static final int SELO = 9;

    private ChaveLayout() {}

    public interface Medida {
        int largura(String texto);
    }

    public static final class Entrada {
        public Medida largura = s -> s == null ? 0 : s.length() * 6;

        /**
         * Drawing area as {x, y, width, height}; every rectangle in Resultado uses this order.
         */
        public int[] area = {0, 0, 480, 270};
        public int rodadas = 3;
        public int atual;
        public boolean expandir;
        public int recolherAte = -1;
        public int bloco;
        public boolean unica;
        public int pwMin = PW_MIN;
    }

    public static final class Resultado {
        public int modo;
        /**
         * R is the round count, with round R-1 the final; r0 is the first visible round, and
         * earlier rounds are collapsed into the side strips.
         */
        public int R;
        public int r0;
        public int bloco;
        public boolean recolhidas;

        /**
         * ph is plate height, gi the gap between a match's two plates, gm the gap between matches
         * in a column, and gx the horizontal gap between columns.
         */
        public int ph;
        public int pw;
        public int gi;
        public int gm;
        public int gx;
        public boolean semente;
        public boolean seloPrimeira;

        public int[] viewport;
        public int[] cabecalho;
        public int alturaConteudo;
        public boolean rola;

        public int[] faixaEsq;
        public int[] faixaDir;
        public int[] cinturao;
        public int[] legenda;
        public int[] finalA;
        public int[] finalB;
        public int giFinal;

        /**
         * colX[r][half] holds a column's left x, or -1 where that round and half get no column;
         * placa and rotuloColuna return null for those.
         */
        int[][] colX;
        int topo;
        int topoFinal;
        int desvioMetade;

        /**
         * Matches per half in round r: with R=3, round 0 has 4 matches and so 2 per half, while
         * the final counts as one.
         */
        int porMetade(int r) {
            return r >= R - 1 ? 1 : 1 << (R - 2 - r);
        }

        public int metade(int r, int i) {
            return r >= R - 1 ? 0 : (i >= porMetade(r) ? 1 : 0);
        }

        public boolean visivel(int r, int i) {
            // Round r has 1 << (R-1-r) matches, so out-of-range indices are rejected before any
            // column lookup.
            if (r < 0 || r >= R || i < 0 || i >= (1 << (R - 1 - r))) return false;
            if (r == R - 1) return true;
            if (r < r0) return false;
            return modo != BLOCO || metade(r, i) == bloco;
        }

        // Centro vertical da placa de um lado da partida.
        public float cy(int r, int i, int lado) {
            if (r == R - 1) {
                return lado == 1 ? topoFinal + ph / 2f : topoFinal + ph + giFinal + ph / 2f;
            }
            // k is the index within its half, so both halves use the same vertical arithmetic;
            // UNICA then pushes the second half down by desvioMetade.
            int m = metade(r, i);
            int k = i - m * porMetade(r);
            return cyLocal(r, k, lado - 1) + ((modo == UNICA && m == 1) ? desvioMetade : 0);
        }

        private float cyLocal(int r, int k, int s) {
            // Each first-visible match takes 2*ph+gi plus gm; with ph=15, gi=12, gm=10, k=1, s=1
            // the centre is topo+52+27+7.5 = topo+86.5. Later rounds centre a plate between the
            // two plates of the match feeding it.
            if (r <= r0) return topo + k * (2 * ph + gi + gm) + s * (ph + gi) + ph / 2f;
            return (cyLocal(r - 1, 2 * k + s, 0) + cyLocal(r - 1, 2 * k + s, 1)) / 2f;
        }

        public float meio(int r, int i) {
            return (cy(r, i, 1) + cy(r, i, 2)) / 2f;
        }

        public int x(int r, int i) {
            return r == R - 1 ? colX[r][0] : colX[r][metade(r, i)];
        }

        public int[] placa(int r, int i, int lado) {
            if (!visivel(r, i)) return null;
            if (r == R - 1) return lado == 1 ? finalA : finalB;
            int x = x(r, i);
            if (x < 0) return null;
            return new int[]{x, Math.round(cy(r, i, lado) - ph / 2f), pw, ph};
        }

        public int[] rotuloColuna(int r, int metade) {
            if (r < r0 || r >= R) return null;
            int x = (r == R - 1) ? colX[r][0] : colX[r][metade];
            if (x < 0) return null;
            return new int[]{x, cabecalho[1], pw, ROTULO};
        }

        public int[] destino(int r, int i) {
            if (r >= R - 1) return null;
            // The winner of match i moves to match i/2 of the next round, on side 1 if i is even
            // and side 2 if odd, so match 5 goes to {r+1, 2, 2}.
            return new int[]{r + 1, i / 2, (i % 2 == 0) ? 1 : 2};
        }

        public float[][] caminho(int r, int i, int lado) {
            int[] d = destino(r, i);
            int[] p = placa(r, i, lado);
            if (d == null || p == null) return null;
            int[] q = placa(d[0], d[1], d[2]);
            if (q == null) return null;

            // Direction decides which vertical edge each end leaves from, so paths from the
            // mirrored right half run leftward.
            boolean paraDireita = q[0] > p[0];
            float x0 = paraDireita ? p[0] + p[2] : p[0];
            float y0 = cy(r, i, lado);
            float x1 = paraDireita ? q[0] : q[0] + q[2];
            float y1 = cy(d[0], d[1], d[2]);

            float xm;
            // The elbow into the final sits half a gap before its column, and other elbows sit
            // midway between the plates; the path is out, vertical jog, then in.
            if (d[0] == R - 1) {
                xm = paraDireita ? x1 - gx / 2f : x1 + gx / 2f;
            } else {
                xm = (x0 + x1) / 2f;
            }
            return new float[][]{{x0, y0}, {xm, y0}, {xm, y1}, {x1, y1}};
        }
    }

    // Folgas tentadas em ordem, da mais folgada a mais apertada: {ph, gi, gm}.
    private static final int[][] FOLGAS = {
            {15, 12, 10}, {13, 11, 8}, {13, 3, 6}, {11, 2, 4}
    };

    private static final int[][] FOLGAS_UNICA = {
            {15, 12, 10}, {13, 11, 8}, {13, 3, 6}, {11, 2, 4}, {10, 1, 3}
    };

    public static Resultado calcular(Entrada e) {
        // Round count is clamped to 1..10 and the current round to an existing round.
        final int R = Math.max(1, Math.min(10, e.rodadas));
        final int atual = Math.max(0, Math.min(R - 1, e.atual));

        int[] modos;
        int[] cortes;
        // Each candidate pairs a mode with a first visible round; with a current round past the
        // first and no expand request, full views are tried before views cut to the current round.
        if (e.unica) {
            int rf = e.recolherAte >= 0 ? Math.max(0, Math.min(R - 1, e.recolherAte)) : 0;
            modos = new int[]{UNICA};
            cortes = new int[]{rf};
        } else if (e.recolherAte >= 0) {
            int rf = Math.max(0, Math.min(R - 1, e.recolherAte));
            modos = new int[]{ESPELHO, BLOCO};
            cortes = new int[]{rf, rf};
        } else if (atual > 0 && !e.expandir) {
            modos = new int[]{ESPELHO, ESPELHO, BLOCO, BLOCO};
            cortes = new int[]{0, atual, 0, atual};
        } else {
            modos = new int[]{ESPELHO, BLOCO};
            cortes = new int[]{0, 0};
        }

        Resultado melhor = null;
        int[][] folgas = e.unica ? FOLGAS_UNICA : FOLGAS;

        for (int c = 0; c < modos.length; c++) {
            for (int[] f : folgas) {
                Resultado r = tentar(e, R, modos[c], cortes[c], f);
                // tentar returns null only when plate width is too small, which no preset changes,
                // so break moves straight to the next candidate.
                if (r == null) break;
                if (!r.rola) return centrar(r);
                // Among scrolling results the shortest content wins, with ties going to wider
                // plates; it overflows anyway, so it is not centred.
                if (melhor == null || r.alturaConteudo < melhor.alturaConteudo
                        || (r.alturaConteudo == melhor.alturaConteudo && r.pw > melhor.pw)) {
                    melhor = r;
                }
            }
        }
        if (melhor != null) return melhor;

        // Nenhuma tentativa coube na largura: recolhe mais rodadas ate caber.
        int modo = e.unica ? UNICA : BLOCO;
        // UNICA resumes one round past the cut already tried; the other modes start at the current
        // round.
        for (int rf = e.unica ? cortes[0] + 1 : atual; rf < R; rf++) {
            Resultado r = tentar(e, R, modo, rf, FOLGAS[FOLGAS.length - 1]);
            if (r != null) return r;
        }

        // Last try keeps only the final and widens the area to fit pwMin+2 plus the collapsed strip
        // (FAIXA and the largest gx).
        Entrada f = new Entrada();
        // The new Entrada copies only area and pwMin, so bloco and the other fields fall back to
        // their defaults.
        f.area = new int[]{e.area[0], e.area[1], Math.max(e.pwMin + 2 + FAIXA + 20, e.area[2]), e.area[3]};
        f.pwMin = e.pwMin;
        return tentar(f, R, modo, R - 1, FOLGAS[FOLGAS.length - 1]);
    }

    private static Resultado tentar(Entrada e, int R, int modo, int r0, int[] f) {
        final int ax = e.area[0], ay = e.area[1], aw = e.area[2], ah = e.area[3];

        Resultado res = new Resultado();
        res.R = R;
        res.modo = modo;
        res.r0 = r0;
        res.bloco = Math.max(0, Math.min(1, e.bloco));
        res.recolhidas = r0 > 0;

        // C counts visible non-final columns per half; gx is a fortieth of the width clamped to
        // 8..20, giving 12 for a 480 wide area.
        final int C = Math.max(0, R - 1 - r0);
        final int gx = Math.max(8, Math.min(20, aw / 40));
        final int faixa = res.recolhidas ? FAIXA + gx : 0;

        // Mirror mode fits 2C+1 columns and 2C gaps, the others C+1 columns and C gaps: with width
        // 480, R=3 and nothing collapsed, mirror gives (480-48)/5 = 86 and block gives 152, capped
        // to 150.
        int pw = (modo == ESPELHO)
                ? (aw - 2 * faixa - 2 * C * gx) / (2 * C + 1)
                : (aw - faixa - C * gx) / (C + 1);
        // Mirror mode raises the floor to pwMin+12, limited to PW_ESPELHO unless pwMin already
        // exceeds it; the default 64 gives 76.
        int pwFundo = modo == ESPELHO ? Math.max(e.pwMin, Math.min(PW_ESPELHO, e.pwMin + 12)) : e.pwMin;
        if (pw < pwFundo) return null;
        pw = Math.min(PW_MAX, pw);

        res.pw = pw;
        res.gx = gx;
        res.semente = pw >= PW_SEMENTE;
        res.ph = f[0];
        res.gi = f[1];
        res.gm = f[2];
        res.seloPrimeira = res.gi >= SELO + 2;

        // Centraliza horizontalmente o conjunto de colunas.
        int usado = (modo == ESPELHO)
                ? 2 * faixa + 2 * C * (pw + gx) + pw
                : faixa + C * (pw + gx) + pw;
        // Integer division and the PW_MAX cap can leave width unused, which is split between both
        // sides.
        int x = ax + Math.max(0, (aw - usado) / 2);

        res.colX = new int[R][2];
        for (int[] c : res.colX) Arrays.fill(c, -1);

        res.cabecalho = new int[]{ax, ay, aw, ROTULO};
        // The header row takes ROTULO pixels, the viewport starts 3 below it, and content starts 2
        // further down.
        int vy = ay + ROTULO + 3;
        res.viewport = new int[]{ax, vy, aw, ah - ROTULO - 3};

        final int top = vy + 2;
        res.topo = top;
        int xx = x;

        if (res.recolhidas) {
            res.faixaEsq = new int[]{xx, top, FAIXA, 0};
            xx += FAIXA + gx;
        }

        int xf;
        if (modo == ESPELHO) {
            // Esquerda (metade 0): rodadas visiveis de r0 ate R-2, nesta ordem.
            for (int r = r0; r < R - 1; r++) {
                res.colX[r][0] = xx;
                xx += pw + gx;
            }
            // Coluna da final no centro.
            xf = xx;
            xx += pw + gx;
            // Direita (metade 1): rodadas de R-2 ate r0, em ordem reversa.
            for (int r = R - 2; r >= r0; r--) {
                res.colX[r][1] = xx;
                xx += pw + gx;
            }
            // The right strip follows the last right column after its trailing gap, matching the
            // faixa width reserved above.
            if (res.recolhidas) res.faixaDir = new int[]{xx, top, FAIXA, 0};
        } else {
            for (int r = r0; r < R - 1; r++) {
                if (modo == UNICA) {
                    res.colX[r][0] = xx;
                    res.colX[r][1] = xx;
                } else {
                    res.colX[r][res.bloco] = xx;
                }
                xx += pw + gx;
            }
            xf = xx;
        }
        res.colX[R - 1][0] = xf;

        // Altura da coluna da primeira rodada visivel.
        int m0 = R >= 2 && r0 <= R - 2 ? 1 << (R - 2 - r0) : 0;
        int col = m0 == 0 ? 0 : m0 * (2 * res.ph + res.gi) + (m0 - 1) * res.gm;
        if (modo == UNICA && m0 > 0) {
            res.desvioMetade = col + 2 * res.gm + 2;
            col = 2 * col + 2 * res.gm + 2;
        }

        res.giFinal = 13;
        // The belt icon is half the plate width, limited by the viewport height left after the
        // final's plates and clamped to 22..64; pw=86 gives 43.
        int cint = Math.max(22, Math.min(64, Math.min(
                Math.round(pw * 0.50f),
                res.viewport[3] - (16 + 2 * res.ph + res.giFinal) - 4)));
        int blocoFinal = cint + 2 + ROTULO + 4 + 2 * res.ph + res.giFinal;
        // The final block centres on the first column's centre but never rises above top; with
        // col=94 and a 102 tall block, it starts at top.
        float meio = m0 == 0 ? top + blocoFinal / 2f : top + col / 2f;
        int tf = Math.max(top, Math.round(meio - blocoFinal / 2f));

        res.cinturao = new int[]{xf + (pw - cint) / 2, tf, cint, cint};
        res.legenda = new int[]{xf, tf + cint + 2, pw, ROTULO};
        res.topoFinal = tf + cint + 2 + ROTULO + 4;
        res.finalA = new int[]{xf, res.topoFinal, pw, res.ph};
        res.finalB = new int[]{xf, res.topoFinal + res.ph + res.giFinal, pw, res.ph};

        // Content ends 2 below the lower of the first column and the second final plate; the
        // running example ends at top+104, a height of 106 from vy.
        int fim = Math.max(top + col, res.finalB[1] + res.ph) + 2;
        res.alturaConteudo = fim - vy;
        res.rola = res.alturaConteudo > res.viewport[3];

        // Strip heights are set only now because col is known only here; each strip is at least
        // one plate tall.
        if (res.faixaEsq != null) res.faixaEsq[3] = Math.max(res.ph, col);
        if (res.faixaDir != null) res.faixaDir[3] = Math.max(res.ph, col);
        return res;
    }

    // Centraliza verticalmente o conteudo quando sobra espaco no viewport.
    private static Resultado centrar(Resultado r) {
        // Shifts by half the spare height: a 257 tall viewport with 106 of content moves down 75.
        // The viewport stays put and alturaConteudo grows by the same amount, so the scroll range
        // stays zero.
        int off = Math.max(0, (r.viewport[3] - r.alturaConteudo) / 2);
        if (off <= 0) return r;

        r.cabecalho = new int[]{r.cabecalho[0], r.cabecalho[1] + off, r.cabecalho[2], r.cabecalho[3]};
        r.topo += off;
        r.topoFinal += off;
        for (int[] b : new int[][]{r.cinturao, r.legenda, r.finalA, r.finalB, r.faixaEsq, r.faixaDir}) {
            if (b != null) b[1] += off;
        }
        r.alturaConteudo += off;
        return r;
    }

    public static int rolagem(Resultado R, float pedida) {
        // Clamps the requested offset to the range from 0 to the overflow height, rounded to whole
        // pixels.
        return Math.max(0, Math.min(Math.max(0, R.alturaConteudo - R.viewport[3]), Math.round(pedida)));
    }

    public static int centrar(Resultado R, int r, int i, int lado) {
        if (!R.rola || !R.visivel(r, i)) return 0;
        // Asks for the offset that puts the plate's centre in the middle of the viewport; hidden
        // plates and non-scrolling layouts give 0.
        return rolagem(R, R.cy(r, i, lado) - R.viewport[1] - R.viewport[3] / 2f);
    }
}
