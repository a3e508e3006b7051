package com.dragonminez.champions.bosses.recorte;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sombra no chão do recorte como MALHA DE QUADS (puro: gera posições do
 * mundo; o cliente só rasteriza). Cada célula sólida da silhueta fica na
 * altura do chão da coluna do mundo sob o seu centro.
 *
 * Células de borda viram quads de 1 célula; células internas vizinhas na
 * mesma linha e de mesma altura são unidas num quad só.
 */
public final class RecorteSombraMalha {

    private RecorteSombraMalha() {}

    /** Consulta a altura do chão de uma coluna XZ. */
    public interface Chao { double em(int x, int z); }

    /** Um quad da malha: 4 cantos (x,y,z) em sequência, progressão da
     *  linha ao longo da silhueta e a flag de BORDA. */
    public record Quad(double[] cantos, float prog, boolean borda) {}

    /**
     * @return quads cobrindo as células dentro da silhueta, cada um na
     *         altura do chão da sua coluna somada a "varanda".
     */
    public static List<Quad> montar(RecorteSilhueta s, double bx, double bz, double yaw,
                                    double blocosPorPx, double recuo, Chao chao, double varanda) {
        double fx = RecorteRegras.frenteX(yaw), fz = RecorteRegras.frenteZ(yaw);
        double ppx = s.pxPorCelula;
        int linhas = s.linhas, colunas = s.colunas;
        // altura do chão sob o centro de cada célula (colunas repetidas vêm do cache).
        double[][] H = new double[linhas][colunas]; // NaN = fora da silhueta
        Map<Long, Double> cache = new HashMap<>();
        for (int lin = 0; lin < linhas; lin++) for (int c = 0; c < colunas; c++) {
            if (!s.cel(c, lin)) { H[lin][c] = Double.NaN; continue; }
            double u = s.u0 + (c + 0.5) * ppx;                 // centro da célula (u,v)
            double v = s.v0 + (linhas - 1 - lin + 0.5) * ppx;
            // floor is used instead of a cast so that -0.5 lands in block -1.
            int cx = (int) Math.floor(x(bx, fx, fz, u, v, blocosPorPx, recuo));
            int cz = (int) Math.floor(z(bz, fx, fz, u, v, blocosPorPx, recuo));
            // cx goes in the high 32 bits and cz in the low 32. The mask stops a negative cz from
            // sign-extending over cx, so each (cx,cz) gets its own key. chao.em runs once per
            // block column, and a NaN it returns makes that cell count as empty.
            H[lin][c] = cache.computeIfAbsent(((long) cx << 32) ^ (cz & 0xFFFFFFFFL),
                    k -> chao.em(cx, cz));
        }
        List<Quad> out = new ArrayList<>();
        for (int lin = 0; lin < linhas; lin++) {
            // With 4 rows, the bottom row gets 0.125 and the top row gets 0.875.
            float prog = (float) ((linhas - 1 - lin + 0.5) / linhas); // 0=linha de baixo ... 1=linha de cima
            int c = 0;
            while (c < colunas) {
                if (Double.isNaN(H[lin][c])) { c++; continue; }
                // Any empty or off-grid cell among the four neighbours makes this a border cell.
                if (borda(H, lin, c)) {                 // borda: quad 1-célula
                    out.add(quad(s, lin, c, c + 1, H[lin][c] + varanda, prog, true, bx, bz, fx, fz, blocosPorPx, recuo));
                    c++;
                    continue;
                }
                int r = c + 1;                          // interno: funde célula a célula horizontal
                // A run ends at a border cell, or at a height 1e-3 or more away from the first
                // cell. The whole quad uses the first cell's height.
                while (r < colunas && !Double.isNaN(H[lin][r]) && !borda(H, lin, r)
                        && Math.abs(H[lin][r] - H[lin][c]) < 1e-3) r++;
                out.add(quad(s, lin, c, r, H[lin][c] + varanda, prog, false, bx, bz, fx, fz, blocosPorPx, recuo));
                // Since r >= c + 1, the loop always advances.
                c = r;
            }
        }
        return out;
    }

    private static boolean borda(double[][] H, int lin, int c) {
        return vazio(H, lin - 1, c) || vazio(H, lin + 1, c) || vazio(H, lin, c - 1) || vazio(H, lin, c + 1);
    }

    private static boolean vazio(double[][] H, int lin, int c) {
        return lin < 0 || lin >= H.length || c < 0 || c >= H[lin].length || Double.isNaN(H[lin][c]);
    }

    /** Quad da linha lin, colunas [c0,c1), numa altura y só; cantos na
     *  ordem (u0,v0), (u1,v0), (u1,v1), (u0,v1). */
    private static Quad quad(RecorteSilhueta s, int lin, int c0, int c1, double y, float prog,
                             boolean borda, double bx, double bz, double fx, double fz,
                             double blocosPorPx, double recuo) {
        double ppx = s.pxPorCelula;
        double u0 = s.u0 + c0 * ppx, u1 = s.u0 + c1 * ppx;
        // v0 is the bottom edge of the row, matching the cell range that RecorteSilhueta.dentro
        // uses.
        double v0 = s.v0 + (s.linhas - 1 - lin) * ppx, v1 = v0 + ppx;
        double[] c = new double[12];
        double[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
        for (int i = 0; i < 4; i++) {
            c[i * 3] = x(bx, fx, fz, uv[i][0], uv[i][1], blocosPorPx, recuo);
            c[i * 3 + 1] = y;
            c[i * 3 + 2] = z(bz, fx, fz, uv[i][0], uv[i][1], blocosPorPx, recuo);
        }
        return new Quad(c, prog, borda);
    }

    // (u,v) em px do recorte -> mundo: v (mais o recuo) vai pra frente do boss,
    // u vai pro lado; ppb converte px em blocos.
    static double x(double bx, double fx, double fz, double u, double v, double ppb, double recuo) {
        // Here ppb is blocosPorPx. Together with z, this is the inverse of the mapping in
        // RecorteSilhueta.noChao.
        return bx + fx * (v * ppb + recuo) + fz * (u * ppb);
    }

    static double z(double bz, double fx, double fz, double u, double v, double ppb, double recuo) {
        return bz + fz * (v * ppb + recuo) - fx * (u * ppb);
    }
}
