package com.dragonminez.champions.fauna.espaco.movimento;

/**
 * Spline Catmull-Rom centrípeta (α=0.5) com tabela de arco, para parametrizar pelo <strong>comprimento</strong>: no tempo, a rota é
 * percorrida com velocidade constante (comprimento ÷ duração).
 * <strong>Imutável</strong>, construído uma vez a partir de waypoints.
 */
public final class CurvaRota implements Curva {

    /**
     * The arc table has trechos·64+1 entries, so s[0]=0 and s[last]=comprimento.
     */
    private static final int AMOSTRAS = 64; // por trecho de spline, para a tabela de arco.

    private final double[] qx, qy, qz; // pontos de controle (com fantasmas nas pontas).
    private final int trechos;         // trechos de spline avaliáveis.
    private final boolean fechada;

    private final double[] s;            // arco acumulado por amostra.
    private final double comprimento;
    private final double duracao;

    private CurvaRota(double[] qx, double[] qy, double[] qz, int trechos, boolean fechada, double duracaoS) {
        this.qx = qx; this.qy = qy; this.qz = qz;
        this.trechos = trechos;
        this.fechada = fechada;
        this.duracao = Math.max(0, duracaoS);
        // Tabela de arco acumulado, AMOSTRAS por trecho.
        this.s = new double[trechos * AMOSTRAS + 1];
        double[] p = new double[3];
        double lx, ly, lz; // anterior
        // The arc starts at control point 1, which is where segment 0 begins at u=0.
        lx = qx[Math.min(1, qx.length - 1)]; ly = qy[Math.min(1, qy.length - 1)]; lz = qz[Math.min(1, qz.length - 1)];
        for (int j = 0; j < trechos; j++) {
            for (int i = 1; i <= AMOSTRAS; i++) {
                avaliar(j, (double) i / AMOSTRAS, p);
                double dx = p[0]-lx, dy = p[1]-ly, dz = p[2]-lz;
                // This sums chords between samples, so comprimento is slightly below the true
                // curve length.
                s[j * AMOSTRAS + i] = s[j * AMOSTRAS + i - 1] + Math.sqrt(dx*dx + dy*dy + dz*dz);
                lx = p[0]; ly = p[1]; lz = p[2];
            }
        }
        this.comprimento = s[s.length - 1];
    }

    /** Rota aberta pelos pontos, na ordem dada; {@code antes}/{@code depois} são pontos de controle fantasmas nas pontas. Sem eles, reflete o vizinho (ou repete o ponto, se só há um). */
    public static CurvaRota aberta(double[][] pontos, double[] antes, double[] depois, double duracaoS) {
        int m = pontos.length;
        if (m == 0) throw new IllegalArgumentException("rota sem ponto");
        double[] qx = new double[m + 2], qy = new double[m + 2], qz = new double[m + 2];
        for (int i = 0; i < m; i++) { qx[i+1] = pontos[i][0]; qy[i+1] = pontos[i][1]; qz[i+1] = pontos[i][2]; }
        if (antes != null) { qx[0] = antes[0]; qy[0] = antes[1]; qz[0] = antes[2]; }
        else if (m >= 2) { qx[0] = 2 * qx[1] - qx[2]; qy[0] = 2 * qy[1] - qy[2]; qz[0] = 2 * qz[1] - qz[2]; }
        else { qx[0] = qx[1]; qy[0] = qy[1]; qz[0] = qz[1]; }
        if (depois != null) { qx[m+1] = depois[0]; qy[m+1] = depois[1]; qz[m+1] = depois[2]; }
        else if (m >= 2) { qx[m+1] = 2 * qx[m] - qx[m-1]; qy[m+1] = 2 * qy[m] - qy[m-1]; qz[m+1] = 2 * qz[m] - qz[m-1]; }
        else { qx[m+1] = qx[m]; qy[m+1] = qy[m]; qz[m+1] = qz[m]; }
        // m points give m−1 segments. A single point gives 0 segments, comprimento 0 and a
        // constant position.
        return new CurvaRota(qx, qy, qz, m - 1, false, duracaoS);
    }

    /** Rota fechada (laço). */
    public static CurvaRota fechada(double[][] pontos, double duracaoS) {
        int m = pontos.length;
        // Fewer than two points fall back to an open route. Zero points then throws in aberta.
        if (m < 2) return aberta(pontos, null, null, duracaoS);
        double[] qx = new double[m + 3], qy = new double[m + 3], qz = new double[m + 3];
        for (int i = 0; i < m + 3; i++) {
            // Index i−1 mod m makes q = last, p0..p(m−1), p0, p1. Example: m=3 gives
            // p2,p0,p1,p2,p0,p1, and segment m−1 joins the last point back to the first.
            double[] q = pontos[Math.floorMod(i - 1, m)];
            qx[i] = q[0]; qy[i] = q[1]; qz[i] = q[2];
        }
        return new CurvaRota(qx, qy, qz, m, true, duracaoS);
    }

    /** Intervalo de nó centrípeto entre dois pontos de controle: ‖Δ‖^(1/2), com mínimo. */
    private static double intervalo(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = bx-ax, dy = by-ay, dz = bz-az;
        // sqrt(sqrt(d²)) = |Δ|^0.5, the centripetal exponent. The 1e-4 floor keeps every knot
        // difference nonzero when control points repeat.
        return Math.max(1e-4, Math.sqrt(Math.sqrt(dx*dx + dy*dy + dz*dz)));
    }

    /** Avalia o trecho j em u∈[0,1] (Barry-Goldman, parametrização não-uniforme). */
    private void avaliar(int j, double u, double[] out) {
        double p0x = qx[j], p0y = qy[j], p0z = qz[j];
        double p1x = qx[j+1], p1y = qy[j+1], p1z = qz[j+1];
        double p2x = qx[j+2], p2y = qy[j+2], p2z = qz[j+2];
        double p3x = qx[j+3], p3y = qy[j+3], p3z = qz[j+3];
        double t0 = 0.0;
        double t1 = t0 + intervalo(p0x,p0y,p0z, p1x,p1y,p1z);
        double t2 = t1 + intervalo(p1x,p1y,p1z, p2x,p2y,p2z);
        double t3 = t2 + intervalo(p2x,p2y,p2z, p3x,p3y,p3z);
        // u=0 maps to t1 and u=1 to t2, so the segment runs exactly from p1 to p2.
        double t = t1 + u * (t2 - t1);
        double a1 = (t1 - t) / (t1 - t0), b1 = (t - t0) / (t1 - t0);
        double a2 = (t2 - t) / (t2 - t1), b2 = (t - t1) / (t2 - t1);
        double a3 = (t3 - t) / (t3 - t2), b3 = (t - t2) / (t3 - t2);
        double A1x = a1*p0x + b1*p1x, A1y = a1*p0y + b1*p1y, A1z = a1*p0z + b1*p1z;
        double A2x = a2*p1x + b2*p2x, A2y = a2*p1y + b2*p2y, A2z = a2*p1z + b2*p2z;
        double A3x = a3*p2x + b3*p3x, A3y = a3*p2y + b3*p3y, A3z = a3*p2z + b3*p3z;
        double c1 = (t2 - t) / (t2 - t0), d1 = (t - t0) / (t2 - t0);
        double c2 = (t3 - t) / (t3 - t1), d2 = (t - t1) / (t3 - t1);
        double B1x = c1*A1x + d1*A2x, B1y = c1*A1y + d1*A2y, B1z = c1*A1z + d1*A2z;
        double B2x = c2*A2x + d2*A3x, B2y = c2*A2y + d2*A3y, B2z = c2*A2z + d2*A3z;
        out[0] = a2*B1x + b2*B2x; out[1] = a2*B1y + b2*B2y; out[2] = a2*B1z + b2*B2z;
    }

    // ---- por comprimento de arco ---------------------

    public void posicaoPorArco(double arco, double[] out3) {
        // With no segments or zero length, the route is the first waypoint.
        if (trechos == 0 || comprimento <= 0) { out3[0] = qx[1]; out3[1] = qy[1]; out3[2] = qz[1]; return; }
        // A closed route wraps into [0, comprimento), including negative arcs via floor. An open
        // route clamps to its ends.
        double a = fechada ? arco - Math.floor(arco / comprimento) * comprimento : Math.max(0, Math.min(comprimento, arco));
        // busca binária na tabela de arco.
        int lo = 0, hi = s.length - 1;
        // The table is nondecreasing. The loop keeps s[lo] ≤ a < s[hi] until the two indices are
        // adjacent.
        while (hi - lo > 1) { int mid = (lo + hi) >>> 1; if (s[mid] <= a) lo = mid; else hi = mid; }
        double seg = s[hi] - s[lo];
        // A zero-length sample interval, from repeated points, uses its start.
        double f = seg > 1e-12 ? (a - s[lo]) / seg : 0;
        // Example: lo=70, f=0.5 gives ug≈1.1016, so segment 1 at u≈0.1016. At a=comprimento, j is
        // clamped to the last segment with u=1.
        double ug = (lo + f) / AMOSTRAS;
        int j = Math.min(trechos - 1, (int) Math.floor(ug));
        double u = Math.max(0, Math.min(1, ug - j));
        avaliar(j, u, out3);
    }

    /** Tangente por diferença central no arco. */
    public void frentePorArco(double arco, double[] out3) {
        if (trechos == 0 || comprimento <= 0) { out3[0] = 0; out3[1] = 0; out3[2] = 1; return; }
        // The step is 1e-4 of the length, kept within [0.05, 2.0]. Example: length 1000 gives 0.1.
        double ds = Math.max(0.05, Math.min(2.0, comprimento * 1e-4));
        double a0 = arco - ds, a1 = arco + ds;
        // An open route shifts the window inside the route, so the ends use a one-sided
        // difference. If the route is shorter than 2·ds, a0=0 and posicaoPorArco clamps a1.
        if (!fechada) { a0 = Math.max(0, Math.min(comprimento - 2 * ds, a0)); a1 = a0 + 2 * ds; }
        double[] p0 = new double[3], p1 = new double[3];
        posicaoPorArco(a0, p0); posicaoPorArco(a1, p1);
        double dx = p1[0]-p0[0], dy = p1[1]-p0[1], dz = p1[2]-p0[2];
        double l = Math.sqrt(dx*dx + dy*dy + dz*dz);
        if (l < 1e-12) { out3[0] = 0; out3[1] = 0; out3[2] = 1; } else { out3[0] = dx/l; out3[1] = dy/l; out3[2] = dz/l; }
    }

    /** Arco percorrido no tempo t (velocidade-alvo constante: percorre o comprimento ao longo da duração). */
    public double arcoNoTempo(double t) {
        if (duracao <= 0 || comprimento <= 0) return 0;
        double a = (comprimento * t) / duracao;
        // A closed route keeps growing here; posicaoPorArco wraps it.
        return fechada ? a : Math.max(0, Math.min(comprimento, a));
    }

    // ---- por tempo -----------------------

    @Override public void posicao(double t, double[] out3) { posicaoPorArco(arcoNoTempo(t), out3); }

    @Override public void frente(double t, double[] out3) { frentePorArco(arcoNoTempo(t), out3); }

    @Override public double velocidade(double t) {
        if (duracao <= 0 || comprimento <= 0) return 0;
        if (!fechada && (t < 0 || t > duracao)) return 0;
        // Speed is constant because position is driven by arc length, not by the spline parameter.
        return comprimento / duracao; // velocidade-alvo constante.
    }

    public double comprimento() { return comprimento; }

    public double duracao() { return duracao; }

    public boolean fechada() { return fechada; }

    /**
     * A closed route has one segment per point; an open one has one fewer.
     */
    public int pontos() { return fechada ? trechos : trechos + 1; }
}
