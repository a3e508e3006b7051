/*
 * Builds a dense 3D path from control points by sampling a Catmull-Rom spline 24 times per segment
 * and recording the running chord length at each sample, so positions can be looked up by distance
 * along the path. pt finds the two samples around a distance by binary search and interpolates
 * linearly between them, continuing in a straight line past either end; dir and de build on pt and
 * the samples. suavizado resamples the path at a fixed step with a triangular moving average into
 * a new instance, which comSuave or comSuaveSemDescer keep for ptCorpo to blend toward by height.
 */
package com.dragonminez.champions.bosses.leviata;

public final class LeviataTrilho {

    private static final int POR_TRECHO = 24;

    private final double[] px, py, pz;
    private final double[] s;
    private final int n;
    public final double comprimento;

    /**
     * Smoothed companion path; it stays null until comSuave or comSuaveSemDescer runs, and while
     * it is null ptCorpo returns the plain path position.
     */
    private LeviataTrilho suave;

    public LeviataTrilho(double[][] pontos) {
        if (pontos.length < 2) throw new IllegalArgumentException("trilho com menos de 2 pontos");
        int trechos = pontos.length - 1;
        n = trechos * POR_TRECHO;
        px = new double[n + 1];
        py = new double[n + 1];
        pz = new double[n + 1];
        s = new double[n + 1];
        for (int k = 0; k <= n; k++) {
            // Maps sample k onto the global spline parameter; seg is clamped so the final sample
            // uses the last segment with u = 1 and lands on the last point. With 3 points (2
            // segments, n = 48), k = 30 gives t = 1.25, seg = 1 and u = 0.25. At the ends, the
            // missing outer neighbours reuse the end points.
            double t = (double) k / n * trechos;
            int seg = Math.min(trechos - 1, (int) Math.floor(t));
            double u = t - seg;
            double[] p0 = pontos[Math.max(0, seg - 1)];
            double[] p1 = pontos[seg];
            double[] p2 = pontos[seg + 1];
            double[] p3 = pontos[Math.min(trechos, seg + 2)];
            px[k] = catmullRom(p0[0], p1[0], p2[0], p3[0], u);
            py[k] = catmullRom(p0[1], p1[1], p2[1], p3[1], u);
            pz[k] = catmullRom(p0[2], p1[2], p2[2], p3[2], u);
            if (k > 0) {
                // s accumulates the straight-line distance between consecutive samples, so it
                // never decreases and s[0] stays 0.
                s[k] = s[k - 1] + Math.sqrt(quad(px[k] - px[k - 1]) + quad(py[k] - py[k - 1])
                        + quad(pz[k] - pz[k - 1]));
            }
        }
        comprimento = s[n];
    }

    private LeviataTrilho(double[] px, double[] py, double[] pz, double[] s) {
        this.n = s.length - 1;
        this.px = px; this.py = py; this.pz = pz; this.s = s;
        this.comprimento = s[n];
    }

    public LeviataTrilho comSuave(double janela, double passo) {
        this.suave = suavizado(janela, passo);
        return this;
    }

    public LeviataTrilho comSuaveSemDescer(double janela, double passo) {
        LeviataTrilho b = suavizado(janela, passo);
        double[] o = new double[3];
        for (int k = 0; k <= b.n; k++) {
            pt(b.s[k], o);
            double dy = b.py[k] - o[1];
            // Only points that sank below the original path change, and the drop is compressed as
            // dy / (1 - dy/2): dy = -2 becomes -1 and dy = -10 about -1.67, so no drop reaches 2.
            if (dy < 0) b.py[k] = o[1] + dy / (1.0 - dy / 2.0);
        }
        this.suave = b;
        return this;
    }

    public LeviataTrilho suavizado(double janela, double passo) {
        // Samples sit every passo along the original length, rounded up, so the last one may lie
        // slightly past the end; neighbours beyond either end come from pt's straight extension.
        // Weights fall off linearly, so meia = 2 gives 1/3, 2/3, 1, 2/3, 1/3, and the weighted sum
        // is divided by their total.
        int amostras = (int) Math.ceil(comprimento / passo);
        int meia = Math.max(1, (int) Math.round(janela / passo));
        double[] xs = new double[amostras + 1];
        double[] ys = new double[amostras + 1];
        double[] zs = new double[amostras + 1];
        double[] ss = new double[amostras + 1];
        double[] o = new double[3];
        for (int k = 0; k <= amostras; k++) {
            double ax = 0, ay = 0, az = 0, w = 0;
            for (int j = -meia; j <= meia; j++) {
                double peso = 1.0 - Math.abs(j) / (double) (meia + 1);
                pt(k * passo + j * passo, o);
                ax += o[0] * peso; ay += o[1] * peso; az += o[2] * peso; w += peso;
            }
            xs[k] = ax / w; ys[k] = ay / w; zs[k] = az / w; ss[k] = k * passo;
        }
        return new LeviataTrilho(xs, ys, zs, ss);
    }

    public void ptCorpo(double s, double y, double base, double altura, double forca, double[] o) {
        pt(s, o);
        if (suave == null || forca <= 0) return;
        // The blend weight is a smoothstep of (y - base) / altura, capped at 1, times forca: base
        // 0, altura 10 and y 5 give 0.5 * forca. At or below base the plain position is kept.
        double t = (y - base) / altura;
        if (t <= 0) return;
        if (t > 1) t = 1;
        double w = t * t * (3 - 2 * t) * forca;
        double sx = o[0], sy = o[1], sz = o[2];
        suave.pt(s, o);
        o[0] = sx + (o[0] - sx) * w;
        o[1] = sy + (o[1] - sy) * w;
        o[2] = sz + (o[2] - sz) * w;
    }

    private static double quad(double v) { return v * v; }

    private static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        return 0.5 * ((2 * p1) + (-p0 + p2) * t
                + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
    }

    public void pt(double s, double[] o) {
        // Before the start and past the end, the path continues straight along the first or last
        // sample segment by the overshoot distance; the 1e-9 floor avoids dividing by zero when
        // two samples coincide.
        if (s <= 0) {
            double dx = px[1] - px[0], dy = py[1] - py[0], dz = pz[1] - pz[0];
            double c = Math.max(1e-9, Math.sqrt(dx * dx + dy * dy + dz * dz));
            o[0] = px[0] + dx / c * s; o[1] = py[0] + dy / c * s; o[2] = pz[0] + dz / c * s;
            return;
        }
        if (s >= comprimento) {
            double dx = px[n] - px[n - 1], dy = py[n] - py[n - 1], dz = pz[n] - pz[n - 1];
            double c = Math.max(1e-9, Math.sqrt(dx * dx + dy * dy + dz * dz));
            double alem = s - comprimento;
            o[0] = px[n] + dx / c * alem; o[1] = py[n] + dy / c * alem; o[2] = pz[n] + dz / c * alem;
            return;
        }
        int lo = 0, hi = n;
        // Keeps s[lo] <= s < s[hi]; the range checks above guarantee 0 < s < comprimento by this
        // point.
        while (hi - lo > 1) {
            int mid = (lo + hi) >> 1;
            if (this.s[mid] <= s) lo = mid; else hi = mid;
        }
        double span = this.s[hi] - this.s[lo];
        double f = span > 0 ? (s - this.s[lo]) / span : 0;
        o[0] = px[lo] + (px[hi] - px[lo]) * f;
        o[1] = py[lo] + (py[hi] - py[lo]) * f;
        o[2] = pz[lo] + (pz[hi] - pz[lo]) * f;
    }

    public void dir(double s, double[] o) {
        // Central difference over 1.5 units on each side, normalized to a unit tangent; near the
        // ends it uses the straight extension.
        double a = 1.5;
        pt(s + a, o);
        double ax = o[0], ay = o[1], az = o[2];
        pt(s - a, o);
        double dx = ax - o[0], dy = ay - o[1], dz = az - o[2];
        double c = Math.max(1e-9, Math.sqrt(dx * dx + dy * dy + dz * dz));
        o[0] = dx / c; o[1] = dy / c; o[2] = dz / c;
    }

    public double de(double x, double y, double z) {
        // Scans every sample and returns the distance-along value of the one closest by squared
        // distance. Ties keep the earlier sample, and the result is only as fine as the sample
        // spacing.
        int melhor = 0;
        double melhorD = Double.MAX_VALUE;
        for (int k = 0; k <= n; k++) {
            double q = quad(px[k] - x) + quad(py[k] - y) + quad(pz[k] - z);
            if (q < melhorD) { melhorD = q; melhor = k; }
        }
        return s[melhor];
    }
}
