/*
 * Turns a recorded or generated list of camera keys into a retimed camera path that keeps clear of
 * solid cells, and samples poses from it. processar makes positions relative to the destination,
 * unwraps yaw, drops keys the curve can rebuild within tolerance, pushes keys and curve stretches
 * out of solids in folga, then retimes to the window with optional beat pins. generica builds keys
 * around the destination from rule parameters and runs the same folga and retimar steps. Curva
 * interpolates position, orientation, fov and roll, and keeps an arc-length table. retimar and
 * Caminho.amostrar both use that table with the same eased speed profile, so key times and
 * sampling agree.
 */
package com.dragonminez.champions.eventoaovivo.comum;

import com.dragonminez.champions.transformation.motor.TfBase;

import java.util.ArrayList;
import java.util.List;

public final class EvCaminho {

    /**
     * simplificar uses these as its scales: a key stays when its distance from the chord exceeds
     * TOL_POS, or when its yaw, pitch or fov deviation exceeds TOL_ANG degrees.
     */
    public static final double TOL_POS = 0.25;
    public static final double TOL_ANG = 2.0;
    /**
     * Ease length as a share of the whole window. rampas and retimar turn it into a fraction of
     * one section, capped at 0.45.
     */
    public static final double FACIL = 0.12;
    /**
     * Clearance radius: livre rejects points closer than this to a solid cell, and penetracao
     * measures overlap against it.
     */
    public static final double FOLGA = 0.3;
    /**
     * Spacing of arc-length samples in folga and the length of each move empurrar tries.
     */
    public static final double PASSO = 0.25;
    public static final int SUB = 24;
    /**
     * With PASSO 0.25, empurrar searches at most 3 units up and 3 units back.
     */
    public static final int SOBE = 12;
    public static final int RECUA = 12;
    /**
     * Upper bound on colliding runs that folga turns into new keys.
     */
    public static final int MAX_CHAVES = 240;
    public static final double FOV_MIN = 20, FOV_MAX = 110;

    private EvCaminho() {
    }

    /**
     * Occupancy test for the unit cell at integer world coordinates.
     */
    @FunctionalInterface
    public interface Solido {
        boolean em(int x, int y, int z);
    }

    /**
     * One camera key. batida -1 means unpinned; only keys that are manual and have batida >= 0 act
     * as time pins in retimar and trechos.
     */
    public static final class Chave {
        public double t, x, y, z, yaw, pitch, fov, rolagem;
        public boolean manual;
        public int batida = -1;

        public Chave() {
        }

        public Chave(double t, double x, double y, double z, double yaw, double pitch,
                     double fov, double rolagem, boolean manual, int batida) {
            this.t = t;
            this.x = x;
            this.y = y;
            this.z = z;
            this.yaw = yaw;
            this.pitch = pitch;
            this.fov = fov;
            this.rolagem = rolagem;
            this.manual = manual;
            this.batida = batida;
        }

        public Chave copia() {
            return new Chave(t, x, y, z, yaw, pitch, fov, rolagem, manual, batida);
        }

        double[] pos() {
            return new double[]{x, y, z};
        }
    }

    static double dist3(double[] a, double[] b) {
        return TfBase.hypot(a[0] - b[0], a[1] - b[1], a[2] - b[2]);
    }

    /**
     * Wraps an angle into (-180, 180]. Java's % keeps the dividend's sign, so both corrections are
     * needed. Examples: 370 gives 10, 190 gives -170, -190 gives 170.
     */
    public static double embrulha(double d) {
        double x = d % 360;
        if (x > 180) x -= 360;
        else if (x <= -180) x += 360;
        return x;
    }

    /**
     * Shifts each yaw after the first to within 180 degrees of the previous one, so later
     * differences and blends see no 360-degree jumps. Example: 170, -170 becomes 170, 190.
     */
    public static List<Chave> desenrolar(List<Chave> lista) {
        List<Chave> out = new ArrayList<>();
        double ant = 0;
        for (int i = 0; i < lista.size(); i++) {
            Chave c = lista.get(i).copia();
            if (i > 0) c.yaw = ant + embrulha(c.yaw - ant);
            ant = c.yaw;
            out.add(c);
        }
        return out;
    }

    /**
     * Projects p onto line ab and clamps the projection to the segment. A zero-length segment
     * measures to a.
     */
    static double distSegmento(double[] p, double[] a, double[] b) {
        double[] ab = {b[0] - a[0], b[1] - a[1], b[2] - a[2]};
        double[] ap = {p[0] - a[0], p[1] - a[1], p[2] - a[2]};
        double l2 = ab[0] * ab[0] + ab[1] * ab[1] + ab[2] * ab[2];
        double u = l2 < 1e-12 ? 0 : TfBase.clamp((ap[0] * ab[0] + ap[1] * ab[1] + ap[2] * ab[2]) / l2, 0, 1);
        return TfBase.hypot(ap[0] - ab[0] * u, ap[1] - ab[1] * u, ap[2] - ab[2] * u);
    }

    // Recursive split (Douglas-Peucker style) keeping ends, manual keys and keys whose error exceeds the tolerances
    public static List<Chave> simplificar(List<Chave> lista, double tolPos, double tolAng) {
        int n = lista.size();
        List<Chave> out = new ArrayList<>();
        if (n <= 2) {
            for (Chave c : lista) out.add(c.copia());
            return out;
        }
        boolean[] fica = new boolean[n];
        fica[n - 1] = true;
        fica[0] = true;
        // Manual keys always survive, which keeps beat pins for retimar. Spans between consecutive
        // kept keys seed the stack.
        for (int i = 0; i < n; i++) if (lista.get(i).manual) fica[i] = true;
        List<int[]> pilha = new ArrayList<>();
        int a = 0;
        for (int i = 1; i < n; i++) {
            if (fica[i]) {
                pilha.add(new int[]{a, i});
                a = i;
            }
        }
        while (!pilha.isEmpty()) {
            int[] s = pilha.remove(pilha.size() - 1);
            int i0 = s[0], i1 = s[1];
            if (i1 - i0 < 2) continue;
            Chave A = lista.get(i0), Bk = lista.get(i1);
            double[] pa = A.pos(), pb = Bk.pos();
            double dt = Bk.t - A.t;
            int pior = -1;
            // Errors are divided by the tolerances, so starting at 1 lets only out-of-tolerance
            // keys be picked. Example: with tolPos 0.25, a key 0.5 off the chord scores 2.
            double erroMax = 1;
            for (int i = i0 + 1; i < i1; i++) {
                Chave c = lista.get(i);
                // Compares against a time-linear blend of the span ends, using the midpoint when
                // the span has no duration. Angles use plain differences, so yaw must already be
                // unwrapped, as processar does.
                double u = Math.abs(dt) < 1e-9 ? .5 : (c.t - A.t) / dt;
                double dPos = distSegmento(c.pos(), pa, pb) / tolPos;
                double dAng = Math.max(
                        Math.max(Math.abs(c.yaw - (A.yaw + (Bk.yaw - A.yaw) * u)),
                                Math.abs(c.pitch - (A.pitch + (Bk.pitch - A.pitch) * u))),
                        Math.abs(c.fov - (A.fov + (Bk.fov - A.fov) * u))) / tolAng;
                double e = Math.max(dPos, dAng);
                if (e > erroMax) {
                    erroMax = e;
                    pior = i;
                }
            }
            // A span that turns more than 90 degrees in yaw or pitch keeps its middle key even
            // within tolerance. Halving repeats until no span qualifies or no interior keys
            // remain.
            if (pior < 0 && (Math.abs(Bk.yaw - A.yaw) > 90 || Math.abs(Bk.pitch - A.pitch) > 90))
                pior = (int) Math.floor((i0 + i1) / 2.0);
            if (pior >= 0) {
                fica[pior] = true;
                pilha.add(new int[]{i0, pior});
                pilha.add(new int[]{pior, i1});
            }
        }
        for (int i = 0; i < n; i++) if (fica[i]) out.add(lista.get(i).copia());
        return out;
    }

    /**
     * Centripetal knot spacing is the square root of the distance. The 1e-4 floor keeps coinciding
     * points, such as the clamped end neighbours from pontoSeg, from giving zero intervals that cr
     * would divide by.
     */
    static double nodo(double[] a, double[] b) {
        return Math.max(Math.sqrt(dist3(a, b)), 1e-4);
    }

    // Centripetal Catmull-Rom between c1 and c2
    static double[] cr(double[] c0, double[] c1, double[] c2, double[] c3, double w) {
        // w in [0,1] maps onto the knot interval [t1, t2], so w 0 returns c1 and w 1 returns c2.
        double t0 = 0, t1 = t0 + nodo(c0, c1), t2 = t1 + nodo(c1, c2), t3 = t2 + nodo(c2, c3);
        double t = t1 + (t2 - t1) * w;
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            double a1 = (t1 - t) / (t1 - t0) * c0[k] + (t - t0) / (t1 - t0) * c1[k];
            double a2 = (t2 - t) / (t2 - t1) * c1[k] + (t - t1) / (t2 - t1) * c2[k];
            double a3 = (t3 - t) / (t3 - t2) * c2[k] + (t - t2) / (t3 - t2) * c3[k];
            double b1 = (t2 - t) / (t2 - t0) * a1 + (t - t0) / (t2 - t0) * a2;
            double b2 = (t3 - t) / (t3 - t1) * a2 + (t - t1) / (t3 - t1) * a3;
            out[k] = (t2 - t) / (t2 - t1) * b1 + (t - t1) / (t2 - t1) * b2;
        }
        return out;
    }

    /**
     * Uniform Catmull-Rom on scalars, equal to v1 at w 0 and v2 at w 1. Example: 60, 60, 70, 70 at
     * w 0.5 gives 65.
     */
    static double crEscalar(double v0, double v1, double v2, double v3, double w) {
        double w2 = w * w, w3 = w2 * w;
        return .5 * (2 * v1 + (-v0 + v2) * w + (2 * v0 - 5 * v1 + 4 * v2 - v3) * w2
                + (-v0 + 3 * v1 - 3 * v2 + v3) * w3);
    }

    /**
     * Multiplies a turn by -yaw about the y axis with a pitch turn about x, giving (w, x, y, z).
     * angulos reads the same angles back.
     */
    public static double[] quat(double yaw, double pitch) {
        double hy = TfBase.rad(-yaw) / 2, hp = TfBase.rad(pitch) / 2;
        double cy = Math.cos(hy), sy = Math.sin(hy), cp = Math.cos(hp), sp = Math.sin(hp);
        return new double[]{cy * cp, cy * sp, sy * cp, -sy * sp};
    }

    static double[] qmul(double[] a, double[] b) {
        return new double[]{
                a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
                a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
                a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
                a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]};
    }

    static double[] qconj(double[] q) {
        return new double[]{q[0], -q[1], -q[2], -q[3]};
    }

    static double qdot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    }

    /**
     * A zero or NaN length divides by 1 instead of by zero.
     */
    static double[] qnorm(double[] q) {
        double l = Math.sqrt(qdot(q, q));
        if (l == 0 || Double.isNaN(l)) l = 1;
        return new double[]{q[0] / l, q[1] / l, q[2] / l, q[3] / l};
    }

    /**
     * For a unit quaternion, returns the rotation axis times its half-angle. The identity maps to
     * zero, and qexp undoes this.
     */
    static double[] qlog(double[] q) {
        double v = Math.sqrt(q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if (v < 1e-12) return new double[]{0, 0, 0, 0};
        double a = Math.atan2(v, q[0]) / v;
        return new double[]{0, q[1] * a, q[2] * a, q[3] * a};
    }

    static double[] qexp(double[] q) {
        double a = Math.sqrt(q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        if (a < 1e-12) return new double[]{1, 0, 0, 0};
        double s = Math.sin(a) / a;
        return new double[]{Math.cos(a), q[1] * s, q[2] * s, q[3] * s};
    }

    /**
     * When the dot product is negative, b is negated so the blend takes the shorter arc. Above
     * 0.9995 a normalized lerp avoids dividing by a near-zero sin(theta).
     */
    static double[] slerp(double[] a, double[] b, double h) {
        double d = qdot(a, b);
        double[] bb = b;
        if (d < 0) {
            d = -d;
            bb = new double[]{-b[0], -b[1], -b[2], -b[3]};
        }
        if (d > 0.9995)
            return qnorm(new double[]{a[0] + (bb[0] - a[0]) * h, a[1] + (bb[1] - a[1]) * h,
                    a[2] + (bb[2] - a[2]) * h, a[3] + (bb[3] - a[3]) * h});
        double th = Math.acos(TfBase.clamp(d, -1, 1)), s = Math.sin(th);
        double ka = Math.sin((1 - h) * th) / s, kb = Math.sin(h * th) / s;
        return new double[]{a[0] * ka + bb[0] * kb, a[1] * ka + bb[1] * kb,
                a[2] * ka + bb[2] * kb, a[3] * ka + bb[3] * kb};
    }

    // Spherical quadrangle interpolation between q1 and q2 with control quaternions s1, s2
    static double[] squad(double[] q1, double[] q2, double[] s1, double[] s2, double h) {
        // The weight 2h(1-h) is 0 at both ends, so h 0 gives q1 and h 1 gives q2.
        return slerp(slerp(q1, q2, h), slerp(s1, s2, h), 2 * h * (1 - h));
    }

    /**
     * Rotates +z by q to get the forward vector, then reads yaw from atan2(-fx, fz) and pitch from
     * asin(-fy). Yaw comes back in (-180, 180], and positive pitch faces toward -y.
     */
    public static double[] angulos(double[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        double fx = 2 * (x * z + w * y), fy = 2 * (y * z - w * x), fz = 1 - 2 * (x * x + y * y);
        return new double[]{TfBase.deg(Math.atan2(-fx, fz)), TfBase.deg(Math.asin(TfBase.clamp(-fy, -1, 1)))};
    }

    /**
     * Positions, orientations and scalars share one parameter u from 0 to n-1, one unit per
     * segment between consecutive keys.
     */
    public static final class Curva {
        public final List<Chave> chaves;
        public final int n;
        final double[][] P, Q, S;
        final double[] tab;
        public final double total;

        Curva(List<Chave> chaves) {
            this.chaves = chaves;
            n = chaves.size();
            P = new double[n][];
            Q = new double[n][];
            S = new double[n][];
            for (int i = 0; i < n; i++) P[i] = chaves.get(i).pos();
            for (int i = 0; i < n; i++) {
                double[] q = quat(chaves.get(i).yaw, chaves.get(i).pitch);
                // q and -q are the same rotation. Flipping keeps each neighbour pair on the short
                // arc that the S terms and squad assume.
                if (i > 0 && qdot(Q[i - 1], q) < 0) q = new double[]{-q[0], -q[1], -q[2], -q[3]};
                Q[i] = q;
            }
            for (int i = 0; i < n; i++) {
                double[] qa = Q[Math.max(0, i - 1)], qb = Q[Math.min(n - 1, i + 1)], qi = Q[i];
                double[] inv = qconj(qi);
                double[] la = qlog(qmul(inv, qb)), lb = qlog(qmul(inv, qa));
                // Squad control point s_i = q_i·exp(-(log(q_i⁻¹q_{i+1}) + log(q_i⁻¹q_{i-1}))/4).
                // End keys use themselves as the missing neighbour, so that log term is 0.
                S[i] = qnorm(qmul(qi, qexp(new double[]{0, -(la[1] + lb[1]) / 4, -(la[2] + lb[2]) / 4, -(la[3] + lb[3]) / 4})));
            }
            // Cumulative arc length table, SUB samples per segment
            int seg = Math.max(1, n - 1);
            // tab[k] is the chord-summed length from u 0 to u k/SUB. Example: 3 keys give 2
            // segments and 49 entries. With one key or none, every sample is the same point and
            // total is 0.
            tab = new double[seg * SUB + 1];
            tab[0] = 0;
            double[] ant = n > 1 ? pontoSeg(0, 0) : (n == 1 ? P[0] : new double[3]);
            for (int i = 0; i < seg; i++)
                for (int j = 1; j <= SUB; j++) {
                    double[] p = n > 1 ? pontoSeg(i, (double) j / SUB) : (n == 1 ? P[0] : new double[3]);
                    tab[i * SUB + j] = tab[i * SUB + j - 1] + dist3(ant, p);
                    ant = p;
                }
            total = tab[seg * SUB];
        }

        double[] pontoSeg(int i, double w) {
            double[] p0 = P[Math.max(0, i - 1)], p1 = P[i], p2 = P[Math.min(n - 1, i + 1)], p3 = P[Math.min(n - 1, i + 2)];
            return cr(p0, p1, p2, p3, w);
        }

        /**
         * Splits u into a segment index and a local weight, clamped so u n-1 stays in the last
         * segment. Example with n 4: u 1.25 gives (1, 0.25), and u 3 gives (2, 1).
         */
        double[] seg(double u) {
            int smax = Math.max(1, n - 1);
            double uu = TfBase.clamp(u, 0, smax);
            int i = (int) Math.floor(uu);
            if (i >= smax) i = smax - 1;
            return new double[]{i, uu - i};
        }

        public double[] pontoEm(double u) {
            if (n == 1) return P[0].clone();
            double[] s = seg(u);
            return pontoSeg((int) s[0], s[1]);
        }

        public double[] quatEm(double u) {
            if (n == 1) return Q[0];
            double[] s = seg(u);
            int i = (int) s[0];
            // seg caps i at n-2, so Q[i+1] always exists.
            return squad(Q[i], Q[i + 1], S[i], S[i + 1], s[1]);
        }

        public double escalarEm(double u, boolean fov) {
            if (n == 1) return fov ? chaves.get(0).fov : chaves.get(0).rolagem;
            double[] s = seg(u);
            int i = (int) s[0];
            // Uses the same clamped neighbours as pontoSeg but uniform weights, so values can
            // overshoot between keys. Only amostrar clamps fov.
            Chave c0 = chaves.get(Math.max(0, i - 1)), c1 = chaves.get(i);
            Chave c2 = chaves.get(Math.min(n - 1, i + 1)), c3 = chaves.get(Math.min(n - 1, i + 2));
            return fov ? crEscalar(c0.fov, c1.fov, c2.fov, c3.fov, s[1])
                    : crEscalar(c0.rolagem, c1.rolagem, c2.rolagem, c3.rolagem, s[1]);
        }

        /**
         * Binary search finds the last entry not above s, then interpolates within that step.
         * Example: s halfway between tab[30] and tab[31] gives 30.5/24 ≈ 1.27. A zero-length curve
         * returns 0.
         */
        public double paramDeArco(double s) {
            int m = tab.length - 1;
            if (m <= 0 || total <= 1e-9) return 0;
            double ss = TfBase.clamp(s, 0, total);
            int lo = 0, hi = m;
            while (hi - lo > 1) {
                int mid = (lo + hi) >> 1;
                if (tab[mid] <= ss) lo = mid;
                else hi = mid;
            }
            double d = tab[hi] - tab[lo], f = d < 1e-12 ? 0 : (ss - tab[lo]) / d;
            return (lo + f) / SUB;
        }

        /**
         * Inverse of paramDeArco: an integer u gives the arc length up to key u, and out-of-range
         * u clamps to the ends.
         */
        public double arcoDeParam(double u) {
            int m = tab.length - 1;
            if (m <= 0) return 0;
            double x = TfBase.clamp(u * SUB, 0, m);
            int i = (int) Math.floor(x);
            if (i >= m) i = m - 1;
            double f = x - i;
            return tab[i] + (tab[i + 1] - tab[i]) * f;
        }
    }

    public static Curva montar(List<Chave> chaves) {
        return new Curva(chaves);
    }

    /**
     * Integral of smoothstep. It goes from 0 to 0.5 on [0,1] with slope going from 0 to 1, and its
     * second derivative is 0 at both ends, so the ramp joins the constant speed without a jump.
     */
    static double s3(double x) {
        return x * x * x - x * x * x * x / 2;
    }

    /**
     * Distance fraction covered at time fraction u. Each ramp covers half its length at vmax, and
     * vmax rescales so perfil(1) is 1. Example with eIn = eOut = 0.2: vmax is 1.25, perfil(0.5) =
     * 0.5 and perfil(0.1) ≈ 0.023. A ramp of 0 never takes its branch, so there is no division by
     * zero.
     */
    public static double perfil(double u, double eIn, double eOut) {
        double vmax = 1 / (1 - (eIn + eOut) / 2);
        double uu = TfBase.clamp(u, 0, 1);
        if (uu < eIn) return vmax * eIn * s3(uu / eIn);
        if (uu <= 1 - eOut) return vmax * (eIn / 2 + (uu - eIn));
        return vmax * (eIn / 2 + (1 - eOut - eIn) + eOut / 2 - eOut * s3((1 - uu) / eOut));
    }

    /**
     * Bisection that relies on perfil never decreasing. 60 halvings shrink the bracket below
     * double precision.
     */
    public static double perfilInverso(double f, double eIn, double eOut) {
        double lo = 0, hi = 1;
        for (int k = 0; k < 60; k++) {
            double mid = (lo + hi) / 2;
            if (perfil(mid, eIn, eOut) < f) lo = mid;
            else hi = mid;
        }
        return (lo + hi) / 2;
    }

    /**
     * After retimar, these boundaries are exactly the pins it kept, because it clears batida on
     * the others. That lets arcoEm split time the same way retimar did.
     */
    static List<Integer> trechos(List<Chave> chaves) {
        int n = chaves.size();
        List<Integer> out = new ArrayList<>();
        out.add(0);
        for (int i = 1; i < n - 1; i++) {
            Chave c = chaves.get(i);
            if (c.manual && c.batida >= 0 && c.t > chaves.get(out.get(out.size() - 1)).t + 1e-6
                    && c.t < chaves.get(n - 1).t - 1e-6)
                out.add(i);
        }
        if (n > 1) out.add(n - 1);
        return out;
    }

    /**
     * Only the first section eases in and only the last eases out. Example: T 10 and a 4-unit
     * section give min(0.45, 0.3), so the ease lasts 1.2 units.
     */
    static double[] rampas(Curva C, int a, int b, double T) {
        double dur = Math.max(1e-6, C.chaves.get(b).t - C.chaves.get(a).t);
        double e = Math.min(.45, FACIL * T / dur);
        return new double[]{a == 0 ? e : 0, b == C.n - 1 ? e : 0};
    }

    public static List<Chave> retimar(List<Chave> chaves, double T, double[] batidas) {
        List<Chave> out = new ArrayList<>();
        for (Chave c : chaves) out.add(c.copia());
        int n = out.size();
        if (n == 0) return out;
        out.get(0).t = 0;
        out.get(0).batida = -1;
        if (n == 1) return out;
        out.get(n - 1).t = T;
        out.get(n - 1).batida = -1;
        double ultimo = 0;
        for (int i = 1; i < n - 1; i++) {
            Chave c = out.get(i);
            // -1 marks a key still to be timed, so lim below collects only the pinned keys.
            c.t = -1;
            // Pins must exist, come at least 0.05 after the last kept pin and 0.05 before T. An
            // out-of-order pin loses its batida and is timed like any other key.
            if (c.manual && c.batida >= 0 && batidas != null && c.batida < batidas.length
                    && batidas[c.batida] > ultimo + .05 && batidas[c.batida] < T - .05) {
                c.t = batidas[c.batida];
                ultimo = c.t;
            } else c.batida = -1;
        }
        // The curve ignores key times, so the placeholder values do not change the arc lengths
        // used below.
        Curva C = montar(out);
        List<Integer> lim = new ArrayList<>();
        lim.add(0);
        for (int i = 1; i < n - 1; i++) if (out.get(i).t >= 0) lim.add(i);
        lim.add(n - 1);
        for (int j = 0; j + 1 < lim.size(); j++) {
            int a = lim.get(j), b = lim.get(j + 1);
            double sA = C.arcoDeParam(a), sB = C.arcoDeParam(b);
            double tA = out.get(a).t, tB = out.get(b).t;
            double dur = Math.max(1e-6, tB - tA);
            double e = Math.min(.45, FACIL * T / dur);
            double eIn = a == 0 ? e : 0, eOut = b == n - 1 ? e : 0;
            for (int i = a + 1; i < b; i++) {
                // Arc fraction of key i within its section. A section of zero length spreads its
                // keys evenly by index.
                double f = sB - sA < 1e-9 ? (double) (i - a) / (b - a) : (C.arcoDeParam(i) - sA) / (sB - sA);
                // Example without ramps: a key halfway along a section from 2 to 6 gets t 4.
                out.get(i).t = tA + dur * perfilInverso(f, eIn, eOut);
            }
        }
        return out;
    }

    public record Pose(double x, double y, double z, double yaw, double pitch,
                       double fov, double rolagem, double u) {
    }

    /**
     * Picks the last section whose start is not after t, then applies the same ramps and perfil
     * that retimar inverted. Times outside [0, T] clamp to the ends.
     */
    static double arcoEm(Curva C, double t) {
        List<Chave> k = C.chaves;
        int n = C.n;
        if (n <= 1) return 0;
        List<Integer> lim = trechos(k);
        double T = k.get(n - 1).t;
        double tt = TfBase.clamp(t, 0, T);
        int j = 0;
        while (j + 2 < lim.size() && tt >= k.get(lim.get(j + 1)).t) j++;
        int a = lim.get(j), b = lim.get(j + 1);
        double[] r = rampas(C, a, b, T);
        double dur = Math.max(1e-6, k.get(b).t - k.get(a).t);
        double sA = C.arcoDeParam(a), sB = C.arcoDeParam(b);
        return sA + (sB - sA) * perfil((tt - k.get(a).t) / dur, r[0], r[1]);
    }

    public static final class Caminho {
        public final List<Chave> chaves;
        public final Curva curva;

        public Caminho(List<Chave> chaves) {
            // Keeps an unmodifiable list and builds the curve tables once for repeated sampling.
            this.chaves = List.copyOf(chaves);
            this.curva = EvCaminho.montar(this.chaves);
        }

        public double janela() {
            return chaves.isEmpty() ? 0 : chaves.get(chaves.size() - 1).t;
        }

        /**
         * Goes from time to arc length in arcoEm, then to u in paramDeArco, then to position,
         * angles, fov and roll at u. Returns null with no keys.
         */
        public Pose amostrar(double t) {
            Curva C = curva;
            if (C.n == 0) return null;
            double u = C.n == 1 ? 0 : C.paramDeArco(arcoEm(C, t));
            double[] p = C.pontoEm(u);
            double[] ang = angulos(C.quatEm(u));
            return new Pose(p[0], p[1], p[2], ang[0], ang[1],
                    TfBase.clamp(C.escalarEm(u, true), FOV_MIN, FOV_MAX), C.escalarEm(u, false), u);
        }
    }

    /**
     * Rebuilds the curve tables on every call.
     */
    public static Pose amostrar(List<Chave> chaves, double t) {
        return new Caminho(chaves).amostrar(t);
    }

    /**
     * Scans the cells touching the cube p±FOLGA and measures p's distance to each solid cell's
     * box, which is 0 on an axis where p lies inside the cell. Example: p.x 5.1 checks cells 4 and
     * 5, and cell 4 is 0.1 away on x.
     */
    public static boolean livre(double[] p, Solido solido) {
        int x0 = (int) Math.floor(p[0] - FOLGA), x1 = (int) Math.floor(p[0] + FOLGA);
        int y0 = (int) Math.floor(p[1] - FOLGA), y1 = (int) Math.floor(p[1] + FOLGA);
        int z0 = (int) Math.floor(p[2] - FOLGA), z1 = (int) Math.floor(p[2] + FOLGA);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (solido.em(x, y, z)) {
                        double dx = Math.max(Math.max(x - p[0], 0), p[0] - (x + 1));
                        double dy = Math.max(Math.max(y - p[1], 0), p[1] - (y + 1));
                        double dz = Math.max(Math.max(z - p[2], 0), p[2] - (z + 1));
                        if (dx * dx + dy * dy + dz * dz < FOLGA * FOLGA) return false;
                    }
        return true;
    }

    /**
     * Tests the cell under a point every 0.5 units, starting 0.5 from a and stopping at least 1.5
     * short of b. Example: a distance of 5 gives 7 samples. Points under 2 units apart are always
     * visible.
     */
    public static boolean visada(double[] a, double[] b, Solido solido) {
        double d = dist3(a, b);
        int n = (int) Math.floor(Math.max(0, d - 1.5) / .5);
        for (int i = 1; i <= n; i++) {
            double u = i * .5 / d;
            if (solido.em((int) Math.floor(a[0] + (b[0] - a[0]) * u),
                    (int) Math.floor(a[1] + (b[1] - a[1]) * u),
                    (int) Math.floor(a[2] + (b[2] - a[2]) * u)))
                return false;
        }
        return true;
    }

    // Tries moving up first, then backing off along the tangent
    public static double[] empurrar(double[] p, double[] tangente, Solido solido) {
        // Upward moves come first, and the first free point wins.
        for (int k = 1; k <= SOBE; k++) {
            double[] q = {p[0], p[1] + k * PASSO, p[2]};
            if (livre(q, solido)) return q;
        }
        // Only the tangent's direction matters. A zero tangent skips the backward search.
        double l = TfBase.hypot(tangente[0], tangente[1], tangente[2]);
        if (l > 1e-9)
            for (int k = 1; k <= RECUA; k++) {
                double[] q = {p[0] - tangente[0] / l * k * PASSO, p[1] - tangente[1] / l * k * PASSO,
                        p[2] - tangente[2] / l * k * PASSO};
                if (livre(q, solido)) return q;
            }
        return null;
    }

    /**
     * Keys hold positions relative to D1. These helpers convert to and from world coordinates for
     * Solido queries.
     */
    static double[] noMundo(double[] D1, double[] p) {
        return new double[]{D1[0] + p[0], D1[1] + p[1], D1[2] + p[2]};
    }

    static double[] doMundo(double[] D1, double[] p) {
        return new double[]{p[0] - D1[0], p[1] - D1[1], p[2] - D1[2]};
    }

    /**
     * corrigidas adds keys that needed pushing to colliding samples of the first scan. restantes
     * counts samples still colliding at the end.
     */
    public record Folga(List<Chave> chaves, int corrigidas, int restantes, int amostras) {
    }

    private record Run(double u, double pen) {
    }

    private record Ins(int i, double u, Chave c) {
    }

    /**
     * Pushes colliding keys, then scans the curve for runs of colliding samples. It inserts a
     * pushed key at the deepest point of each run and rescans.
     */
    public static Folga folga(List<Chave> chaves, double[] D1, Solido solido) {
        List<Chave> k = new ArrayList<>();
        for (Chave c : chaves) k.add(c.copia());
        int corrigidas = 0;
        for (int i = 0; i < k.size(); i++) {
            double[] p = noMundo(D1, k.get(i).pos());
            if (!livre(p, solido)) {
                // The tangent runs from the previous to the next key, clamped at the ends. Earlier
                // keys may already have moved. A key counts as corrected even when empurrar fails
                // and it stays put.
                double[] ta = k.get(Math.min(k.size() - 1, i + 1)).pos(), tb = k.get(Math.max(0, i - 1)).pos();
                double[] q = empurrar(p, new double[]{ta[0] - tb[0], ta[1] - tb[1], ta[2] - tb[2]}, solido);
                corrigidas++;
                if (q != null) {
                    double[] r = doMundo(D1, q);
                    k.get(i).x = r[0];
                    k.get(i).y = r[1];
                    k.get(i).z = r[2];
                }
            }
        }
        if (k.isEmpty()) return new Folga(k, 0, 0, 0);
        Curva C = montar(k);
        // Samples at 0, PASSO, 2·PASSO and so on, up to total, with at least two samples. Example:
        // total 10 gives 41 samples.
        int N = Math.max(1, (int) Math.floor(C.total / PASSO));
        List<Run> novas = new ArrayList<>();
        int amostras = 0, encostadas = 0;
        Run run = null;
        for (int j = 0; j <= N; j++) {
            double u = C.paramDeArco(Math.min(C.total, j * PASSO));
            double[] p = noMundo(D1, C.pontoEm(u));
            amostras++;
            if (livre(p, solido)) {
                if (run != null && novas.size() < MAX_CHAVES) novas.add(run);
                run = null;
            } else {
                encostadas++;
                double pen = penetracao(p, solido);
                // A run keeps only its sample with the largest penetracao. A free sample closes
                // the run.
                if (run == null || pen > run.pen) run = new Run(u, pen);
            }
        }
        if (run != null && novas.size() < MAX_CHAVES) novas.add(run);
        if (!novas.isEmpty()) {
            List<Ins> ins = new ArrayList<>();
            for (Run r : novas) {
                double u = r.u;
                int i = (int) C.seg(u)[0];
                double[] p = noMundo(D1, C.pontoEm(u));
                double[] a = C.pontoEm(Math.max(0, u - .05)), b = C.pontoEm(Math.min(C.n - 1, u + .05));
                double[] q = empurrar(p, new double[]{b[0] - a[0], b[1] - a[1], b[2] - a[2]}, solido);
                if (q == null) continue;
                double[] r2 = doMundo(D1, q);
                double[] ang = angulos(C.quatEm(u));
                // New keys are not manual and have t 0, and retimar times them later.
                ins.add(new Ins(i, u, new Chave(0, r2[0], r2[1], r2[2], ang[0], ang[1],
                        C.escalarEm(u, true), C.escalarEm(u, false), false, -1)));
            }
            // Insert from the end so earlier indices stay valid
            ins.sort((x, y) -> Double.compare(y.u, x.u));
            for (Ins x : ins)
                if (x.u - x.i >= .02 && x.u - x.i <= .98) k.add(x.i + 1, x.c);
            // Re-unwraps yaw because angulos returned it in (-180, 180].
            for (int i = 1; i < k.size(); i++)
                k.get(i).yaw = k.get(i - 1).yaw + embrulha(k.get(i).yaw - k.get(i - 1).yaw);
            C = montar(k);
        }
        int restantes = 0;
        int N2 = Math.max(1, (int) Math.floor(C.total / PASSO));
        for (int j = 0; j <= N2; j++) {
            double u = C.paramDeArco(Math.min(C.total, j * PASSO));
            if (!livre(noMundo(D1, C.pontoEm(u)), solido)) restantes++;
        }
        return new Folga(k, corrigidas + encostadas, restantes, amostras);
    }

    /**
     * Sums how far each nearby solid cell intrudes into the FOLGA sphere. The sum is 0 for any
     * point livre accepts.
     */
    static double penetracao(double[] p, Solido solido) {
        double s = 0;
        int x0 = (int) Math.floor(p[0] - FOLGA), x1 = (int) Math.floor(p[0] + FOLGA);
        int y0 = (int) Math.floor(p[1] - FOLGA), y1 = (int) Math.floor(p[1] + FOLGA);
        int z0 = (int) Math.floor(p[2] - FOLGA), z1 = (int) Math.floor(p[2] + FOLGA);
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (solido.em(x, y, z)) {
                        double dx = Math.max(Math.max(x - p[0], 0), p[0] - (x + 1));
                        double dy = Math.max(Math.max(y - p[1], 0), p[1] - (y + 1));
                        double dz = Math.max(Math.max(z - p[2], 0), p[2] - (z + 1));
                        s += FOLGA - Math.min(FOLGA, Math.sqrt(dx * dx + dy * dy + dz * dz));
                    }
        return s;
    }

    /**
     * batidas is indexed by Chave.batida, and vd is the horizontal limit counted in the report.
     */
    public record Opcoes(double[] destino, double janela, double[] batidas, double vd) {
    }

    public record Relatorio(int brutas, int chaves, int folgaCorrigida, int folgaRestante,
                            int amostras, int foraDaVisao, int pinos, boolean regravar) {
    }

    public record Resultado(List<Chave> chaves, Relatorio relatorio) {
    }

    /**
     * Order matters: yaw must be unwrapped before simplificar compares angles, and folga must run
     * before retimar so inserted keys get times. Output positions stay relative to destino.
     */
    public static Resultado processar(List<Chave> brutas, Opcoes o, Solido solido) {
        double[] D1 = o.destino();
        List<Chave> rel = new ArrayList<>();
        for (Chave b : brutas) {
            Chave c = b.copia();
            c.x -= D1[0];
            c.y -= D1[1];
            c.z -= D1[2];
            rel.add(c);
        }
        List<Chave> des = desenrolar(rel);
        List<Chave> simples = simplificar(des, TOL_POS, TOL_ANG);
        Folga f = folga(simples, D1, solido);
        List<Chave> chaves = retimar(f.chaves, o.janela, o.batidas);
        return new Resultado(chaves, relatorio(brutas.size(), chaves, f, o));
    }

    /**
     * regravar turns true above a 5% correction rate. Example: 11 corrections over 200 samples
     * gives 0.055, so true.
     */
    static Relatorio relatorio(int brutas, List<Chave> chaves, Folga f, Opcoes o) {
        int fora = 0, pinos = 0;
        for (Chave c : chaves) if (TfBase.hypot(c.x, c.z) > o.vd) fora++;
        for (Chave c : chaves) if (c.manual && c.batida >= 0) pinos++;
        return new Relatorio(brutas, chaves.size(), f.corrigidas, f.restantes, f.amostras, fora,
                pinos, f.amostras > 0 && (double) f.corrigidas / f.amostras > .05);
    }

    /**
     * A null prm makes generica use the default rules.
     */
    public record OpcoesGenerica(double[] destino, double yaw, double raio, double alturaPouso,
                                 double janela, double vd, EvCameraRegras.Generica prm) {
        public OpcoesGenerica(double[] destino, double yaw, double raio, double alturaPouso,
                              double janela, double vd) {
            this(destino, yaw, raio, alturaPouso, janela, vd, null);
        }
    }

    private record Base(double[] pos, double[] alvo, double fov) {
    }

    public static Resultado generica(OpcoesGenerica o, Solido solido) {
        double[] D1 = o.destino();
        EvCameraRegras.Generica G = o.prm() != null ? o.prm() : EvCameraRegras.Generica.PADRAO;
        double R = Math.max(G.raioMin(), o.raio()), h0 = o.alturaPouso();
        double sy = Math.sin(TfBase.rad(o.yaw)), cy = Math.cos(TfBase.rad(o.yaw));
        // Bearing opposite the forward direction (-sin yaw, cos yaw) that angulos uses. Points
        // take sin for x and cos for z, so th = a0 lies behind the given yaw.
        double a0 = Math.atan2(sy, -cy);
        double[] alvoAlto = {0, h0 + G.alvoAlto(), 0}, alvoBaixo = {0, h0 + G.alvoBaixo(), 0};
        List<Base> base = new ArrayList<>();
        for (int i = 0; i <= 4; i++) {
            // f steps through 0, 0.25 … 1. Radius and height follow the eased f, while fov follows
            // f linearly.
            double f = i / 4.0, e = TfBase.ease(f), th = a0 + TfBase.rad(G.inicio() + G.arco() * f);
            double r = TfBase.mix(G.r0() * R, G.r1() * R, e);
            double h = TfBase.mix(G.h0()[0] * R + G.h0()[1], G.h1()[0] * R + G.h1()[1], e);
            base.add(new Base(new double[]{r * Math.sin(th), h0 + h, r * Math.cos(th)},
                    alvoAlto, TfBase.mix(G.fov()[0], G.fov()[1], f)));
        }
        double th = a0 + TfBase.rad(G.fimGiro());
        base.add(new Base(new double[]{G.fimR() * R * Math.sin(th), h0 + G.fimH(), G.fimR() * R * Math.cos(th)},
                alvoBaixo, G.fimFov()));
        double maior = 0;
        for (Base b : base) maior = Math.max(maior, TfBase.hypot(b.pos[0], b.pos[2]));
        // Shrinks every key horizontally by one factor so the widest lands on vd, and leaves
        // heights unchanged.
        if (o.vd > 0 && maior > o.vd)
            for (Base b : base) {
                double k = o.vd / maior;
                b.pos[0] *= k;
                b.pos[2] *= k;
            }
        List<Chave> chaves = new ArrayList<>();
        for (Base b : base) {
            double[] ok = null;
            // Tries the base bearing, then 20 degrees either way, each at 11 heights 4 units
            // apart. The first spot that is free and sees the target wins, and failing all, the
            // key goes 40 units up.
            for (double giro : new double[]{0, 20, -20}) {
                double g = TfBase.rad(giro);
                double px = b.pos[0] * Math.cos(g) + b.pos[2] * Math.sin(g);
                double pz = -b.pos[0] * Math.sin(g) + b.pos[2] * Math.cos(g);
                for (int s = 0; s <= 10; s++) {
                    double[] p = {px, b.pos[1] + 4 * s, pz};
                    double[] pm = noMundo(D1, p);
                    if (livre(pm, solido) && visada(pm, noMundo(D1, b.alvo), solido)) {
                        ok = p;
                        break;
                    }
                }
                if (ok != null) break;
            }
            double[] p = ok != null ? ok : new double[]{b.pos[0], b.pos[1] + 40, b.pos[2]};
            double dx = b.alvo[0] - p[0], dy = b.alvo[1] - p[1], dz = b.alvo[2] - p[2];
            // Aims at the target with angulos' convention, so a higher target gives negative
            // pitch.
            chaves.add(new Chave(0, p[0], p[1], p[2], TfBase.deg(Math.atan2(-dx, dz)),
                    TfBase.deg(-Math.atan2(dy, TfBase.hypot(dx, dz))), b.fov, 0, false, -1));
        }
        List<Chave> des = desenrolar(chaves);
        Folga f = folga(des, D1, solido);
        List<Chave> fim = retimar(f.chaves, o.janela, null);
        return new Resultado(fim, relatorio(0, fim, f, new Opcoes(D1, o.janela, null, o.vd)));
    }

    // FNV-1a over the key values rounded to thousandths
    public static int hash(List<Chave> chaves) {
        // int multiplication wraps modulo 2^32. Each rounded value enters as low then high 16
        // bits, so field order and key order change the result.
        int[] h = {-2128831035};
        for (Chave c : chaves)
            for (double v : new double[]{c.t, c.x, c.y, c.z, c.yaw, c.pitch, c.fov,
                    c.rolagem, c.manual ? 1 : 0, c.batida}) {
                int q = (int) Math.round(v * 1000);
                h[0] = (h[0] ^ (q & 0xffff)) * 16777619;
                h[0] = (h[0] ^ ((q >>> 16) & 0xffff)) * 16777619;
            }
        return h[0];
    }

    /**
     * Fixed test occupancy: solid below y 64, a box at x 6..9, y 64..71, z -2..1, and for "B" a
     * column at x -12..-10, z 8..10 up to y 83.
     */
    public static Solido mundoTeste(String qual) {
        return (x, y, z) -> {
            if (y < 64) return true;
            if (x >= 6 && x <= 9 && y >= 64 && y <= 71 && z >= -2 && z <= 1) return true;
            if ("B".equals(qual) && x >= -12 && x <= -10 && y >= 64 && y <= 83 && z >= 8 && z <= 10) return true;
            return false;
        };
    }

    /**
     * Samples come at 10 per time unit. "espiral" adds 360 to yaw on every seventh sample, and the
     * default path pins manual keys at samples 60 and 140 to beats 8 and 20.
     */
    public static List<Chave> gravacaoTeste(String qual) {
        List<Chave> out = new ArrayList<>();
        if ("reta".equals(qual)) {
            for (int i = 0; i <= 120; i++) {
                double u = i / 120.0;
                out.add(new Chave(i / 10.0, 100 - 60 * u, 90 - 22 * u + 0.05 * Math.sin(i),
                        40 - 50 * u, 150 + 20 * u, 30 - 22 * u, 70 - 8 * u, 0, false, -1));
            }
        } else if ("espiral".equals(qual)) {
            for (int i = 0; i <= 300; i++) {
                double u = i / 300.0, a = u * 6.6;
                out.add(new Chave(i / 10.0, 2 + (40 - 25 * u) * Math.sin(a), 66 + 30 * (1 - u),
                        -1 + (40 - 25 * u) * Math.cos(a), TfBase.deg(a) + 180 + (i % 7 == 0 ? 360 : 0),
                        25 - 15 * u, 70, 0, false, -1));
            }
        } else {
            for (int i = 0; i <= 200; i++) {
                double u = i / 200.0;
                boolean m = i == 60 || i == 140;
                out.add(new Chave(i / 10.0, -50 + 90 * u, 70 + 12 * Math.sin(u * 3.1),
                        30 - 20 * u + 6 * Math.sin(u * 9), 200 - 50 * u,
                        12 + 6 * Math.sin(u * 5), m ? 55 : 66, m ? 8 : 0, m, i == 60 ? 8 : i == 140 ? 20 : -1));
            }
        }
        return out;
    }
}
