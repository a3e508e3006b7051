package com.dragonminez.champions.transformation.motor;

import com.dragonminez.champions.cosmos.travessia.TravessiaFx;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TfFx {

    private record CurvaU(JsonElement v, double[] a, double[][] k) {}

    // Per-thread cache of parsed curves, indexed by the identity hash of the JSON element.
    private static final ThreadLocal<CurvaU[]> CURVAS_U = ThreadLocal.withInitial(() -> new CurvaU[16]);

    record QuadroCasca(double phv, double thv, double[] leste, double[] norte, Elipsoide E) {}

    static final class CelulaCasca {
        double[] x = new double[32];
        double[] y = new double[32];
        double[] r = new double[32];
        double[] f = new double[32];

        void cabe(int n) {
            if (x.length < n) {
                int c = Math.max(n, 2 * x.length);
                x = Arrays.copyOf(x, c);
                y = Arrays.copyOf(y, c);
                r = Arrays.copyOf(r, c);
                // The f values are not carried over when the buffers grow.
                f = new double[c];
            }
        }
    }

    // Clips cell k against its grid neighbours and checks whether its whole height range
    // falls outside the burst's time window.
    static boolean foraDoEstouro(CelulaCasca C, CelulaCasca D1, double[] sx, double[] sy, int k, int ik, int jk, int nu,
            int nw, double W, double L, double[] bF, double[] Ew, double[] nrm, double hn, double[] ev, double hw,
            double dy, double h, JsonElement dK, double espalha, double r, double dur, double tl, double voo) {
        // With zero height, duration or length the divisions below are undefined, so the cell is
        // never reported as outside.
        if (h > 0.0 && dur > 0.0 && L > 0.0) {
            // The cell starts as the full W x L rectangle; negative r values tag its four sides,
            // apart from the non-negative neighbour indices passed to the cut.
            C.x[0] = 0.0;
            C.y[0] = 0.0;
            C.r[0] = -1.0;
            C.x[1] = W;
            C.y[1] = 0.0;
            C.r[1] = -2.0;
            C.x[2] = W;
            C.y[2] = L;
            C.r[2] = -3.0;
            C.x[3] = 0.0;
            C.y[3] = L;
            C.r[3] = -4.0;
            int n = 4;
            // Neighbours are the previous row, next row, left and right cells; -1 marks a grid
            // edge with no neighbour.
            int[] viz = {jk > 0 ? k - nu : -1, jk < nw - 1 ? k + nu : -1, ik > 0 ? k - 1 : -1, ik < nu - 1 ? k + 1 : -1};
            for (int o : viz) {
                if (o >= 0) {
                    // Leave room for twice the vertices in case the cut adds points.
                    D1.cabe(2 * n);
                    int nn = cortaCascaV(C, n, D1, (sx[k] + sx[o]) / 2.0, (sy[k] + sy[o]) / 2.0, sx[o] - sx[k],
                            sy[o] - sy[k], o);
                    // On a successful cut the buffers swap, so C always holds the current polygon;
                    // a negative result keeps it unchanged.
                    if (nn >= 0) {
                        n = nn;
                        CelulaCasca t = C;
                        C = D1;
                        D1 = t;
                    }
                    // A polygon with fewer than three vertices has no area and is kept, not
                    // culled.
                    if (n < 3) {
                        return false;
                    }
                }
            }
            double x0 = Double.POSITIVE_INFINITY;
            double x1 = Double.NEGATIVE_INFINITY;
            double y0 = x0;
            double y1 = x1;
            for (int v = 0; v < n; v++) {
                x0 = Math.min(x0, C.x[v]);
                x1 = Math.max(x1, C.x[v]);
                y0 = Math.min(y0, C.y[v]);
                y1 = Math.max(y1, C.y[v]);
            }
            double eps = 1e-09 * (W + L + 1.0);
            x0 -= eps;
            x1 += eps;
            y0 -= eps;
            y1 += eps;
            double mLo = Double.POSITIVE_INFINITY;
            double mHi = Double.NEGATIVE_INFINITY;
            // The height is linear in x and y, so its extremes over the box lie at the four
            // corners picked by the bits of c.
            for (int c = 0; c < 4; c++) {
                double x = (c & 1) == 0 ? x0 : x1;
                double y = (c & 2) == 0 ? y0 : y1;
                double py = bF[1] + Ew[1] * (y / L) + nrm[1] * hn + ev[1] * (x - hw);
                mLo = Math.min(mLo, py);
                mHi = Math.max(mHi, py);
            }
            double em = 1e-09 * (1.0 + Math.abs(mLo) + Math.abs(mHi));
            // Heights map to fractions of h, e.g. mLo = dy + h/4 gives q0 = 0.25, clamped to [0,
            // 1].
            double q0 = clamp((mLo - em - dy) / h, 0.0, 1.0);
            double q1 = clamp((mHi + em - dy) / h, 0.0, 1.0);
            double[] V = faixaU(dK, q0, q1);
            if (V == null) {
                return false;
            }
            double trLo = (V[0] + espalha * r) * dur;
            double trHi = (V[1] + espalha * r) * dur;
            double d = 1e-07 * (1.0 + Math.abs(trLo) + Math.abs(trHi) + Math.abs(tl));
            double tauLo = tl - trHi;
            double tauHi = tl - trLo;
            // Outside only if every point's local time is before the start (below -d) or at or
            // past voo.
            return tauHi < -d || tauLo >= voo + d;
        }
        return false;
    }

    // Range of values the curve takes over [q0, q1], slightly widened; null if the curve is invalid.
    static double[] faixaU(JsonElement v, double q0, double q1) {
        double hi;
        double lo;
        if (!v.isJsonArray()) {
            lo = hi = TfJson.numero(v);
        } else {
            CurvaU[] cs = CURVAS_U.get();
            // The mask only works because the cache length is a power of two (16); colliding
            // elements overwrite each other's slot, and the identity check below rebuilds on a
            // miss.
            int hh = System.identityHashCode(v) & cs.length - 1;
            CurvaU c = cs[hh];
            if (c == null || c.v() != v) {
                double[] a = TfJson.vetor(v);
                // A two-element array is a plain eased start/end pair and has no keyframes, so no
                // curve is built for it.
                cs[hh] = c = new CurvaU(v, a, a.length == 2 ? null : TfBase.curva(a));
            }
            double[] a = c.a();
            if (a.length == 2) {
                double e0 = a[0] + (a[1] - a[0]) * ease(q0);
                double e1 = a[0] + (a[1] - a[0]) * ease(q1);
                lo = Math.min(e0, e1);
                hi = Math.max(e0, e1);
            } else {
                double[][] kk = c.k();
                if (kk.length < 1) {
                    return null;
                }
                for (int i = 0; i < kk.length; i++) {
                    if (!Double.isFinite(kk[i][0]) || !Double.isFinite(kk[i][1])) {
                        return null;
                    }
                    // Keyframe positions must rise by at least 1e-6; a NaN gap fails this test too
                    // and makes the curve invalid.
                    if (i > 0 && !(kk[i][0] - kk[i - 1][0] >= 1e-06)) {
                        return null;
                    }
                }
                double e0 = TfBase.amostra(kk, q0);
                double e1 = TfBase.amostra(kk, q1);
                lo = Math.min(e0, e1);
                hi = Math.max(e0, e1);
                for (double[] p : kk) {
                    // Keyframes strictly inside (q0, q1) can hold values beyond the two endpoint
                    // samples, so they widen the range.
                    if (p[0] > q0 && p[0] < q1) {
                        lo = Math.min(lo, p[1]);
                        hi = Math.max(hi, p[1]);
                    }
                }
            }
        }
        if (Double.isFinite(lo) && Double.isFinite(hi)) {
            double f = 1e-09 * (1.0 + Math.abs(lo) + Math.abs(hi));
            return new double[]{lo - f, hi + f};
        }
        return null;
    }

    // Rotates v by angle g around the unit axis k (Rodrigues' formula).
    static double[] giraCasca(double[] v, double[] k, double g) {
        double c = Math.cos(g);
        double s = Math.sin(g);
        double kv = TfBase.V.dot(k, v);
        double[] kx = TfBase.V.cross(k, v);
        return new double[]{v[0] * c + kx[0] * s + k[0] * kv * (1.0 - c), v[1] * c + kx[1] * s + k[1] * kv * (1.0 - c),
                v[2] * c + kx[2] * s + k[2] * kv * (1.0 - c)};
    }

    /**
     * Shoelace formula; the absolute value makes the winding order irrelevant.
     */
    static double areaCasca(double[][] p) {
        double a = 0.0;
        for (int i = 0; i < p.length; i++) {
            double[] q = p[i];
            double[] r = p[(i + 1) % p.length];
            a += q[0] * r[1] - r[0] * q[1];
        }
        return Math.abs(a) / 2.0;
    }

    // Splits the polygon into n shards, always cutting the largest one.
    static List<double[][]> lascasCasca(double[][] pts, int n, TfBase.Sorteio rl) {
        List<double[][]> lista = new ArrayList<>();
        lista.add(pts);
        divide: while (lista.size() < n) {
            int im = 0;
            for (int i = 1; i < lista.size(); i++) {
                // The tiny factor keeps the earliest piece on near-equal areas instead of
                // flip-flopping on rounding.
                if (areaCasca(lista.get(i)) > areaCasca(lista.get(im)) * 1.000000001) {
                    im = i;
                }
            }
            double[][] p = lista.get(im);
            int L = p.length;
            if (L >= 4) {
                // The min keeps the index below L even if next() returns 1.0.
                int v = (int) Math.min(L - 1, Math.floor(rl.next() * L));
                // The cut runs to the opposite vertex, e.g. L = 5, v = 1 gives w = 3: A = p1..p3,
                // the other part = p3, p4, p0, p1, sharing both cut vertices.
                int w = (v + L / 2) % L;
                List<double[]> A = new ArrayList<>();
                List<double[]> Bp = new ArrayList<>();
                int k = v;
                while (true) {
                    A.add(p[k]);
                    if (k == w) {
                        int k1 = w;
                        while (true) {
                            Bp.add(p[k1]);
                            if (k1 == v) {
                                lista.remove(im);
                                lista.add(im, A.toArray(new double[0][]));
                                lista.add(im + 1, Bp.toArray(new double[0][]));
                                continue divide;
                            }
                            k1 = (k1 + 1) % L;
                        }
                    }
                    k = (k + 1) % L;
                }
            }
            // A triangle is split from a random corner to a point 35-65% along the opposite edge.
            int v = (int) Math.min(2.0, Math.floor(rl.next() * 3.0));
            double[] a = p[v];
            double[] b = p[(v + 1) % 3];
            double[] c = p[(v + 2) % 3];
            double f = rl.entre(0.35, 0.65);
            double[] m = {b[0] + (c[0] - b[0]) * f, b[1] + (c[1] - b[1]) * f};
            lista.remove(im);
            lista.add(im, new double[][]{a, b, m});
            lista.add(im + 1, new double[][]{a, m, c});
        }
        return lista;
    }

    static void tampaCasca(List<TravessiaFx.Prim> out, TravessiaFx.Lote lote, double[] c, double[] a, double[] b,
            double[] n, double la, double lb, double tr, double tl, double RB, double[] cor, double[] luz, double br,
            double alfa, double cresce) {
        double tau = tl - tr;
        // A NaN tau also passes this test; the cap has full size cresce when tau is at most 0 and
        // shrinks as tau nears 0.12.
        if (!(tau >= 0.12) && cresce > 0.01) {
            double g = (tau > 0.0 ? 1.0 - ease(tau / 0.12) : 1.0) * cresce;
            double u = la * g / 2.0;
            double v = lb * g / 2.0;
            QuadroCasca Q = quadroCasca(n, RB);
            double[][] q4 = {TfBase.V.add(TfBase.V.mul(a, -u), TfBase.V.mul(b, -v)),
                    TfBase.V.add(TfBase.V.mul(a, u), TfBase.V.mul(b, -v)),
                    TfBase.V.add(TfBase.V.mul(a, u), TfBase.V.mul(b, v)),
                    TfBase.V.add(TfBase.V.mul(a, -u), TfBase.V.mul(b, v))};
            double[][] pts = new double[4][];
            for (int i = 0; i < 4; i++) {
                pts[i] = new double[]{TfBase.V.dot(q4[i], Q.leste()), TfBase.V.dot(q4[i], Q.norte())};
            }
            poligonoCasca(out, lote, c, Q.phv(), Q.thv(), pts, RB, cor, luz, br, alfa, Q.E());
            return;
        }
    }

    /**
     * The trunk never counts as a free tip; legs and arms count only for negative sg, head and
     * hair only for positive sg, any other part always.
     */
    static boolean pontaLivre(String p, int sg) {
        if ("tronco".equals(p)) {
            return false;
        }
        if (!"perna".equals(p) && !"braco".equals(p)) {
            if (!"cabeca".equals(p) && !"cabelo".equals(p)) {
                return true;
            }
            return sg > 0;
        }
        return sg < 0;
    }

    record PecaCasca(List<double[]> pol, double[][] p3, double[] m, double q, double tr, int id, double tom) {}

    record FioCasca(double[] lo, double[] hi, double tc, double t0, double t1, double[] nF, boolean grossa) {}

    record EstouroCasca(PecaCasca pc, double[] nF, QuadroCasca Q, double tau) {}
}
