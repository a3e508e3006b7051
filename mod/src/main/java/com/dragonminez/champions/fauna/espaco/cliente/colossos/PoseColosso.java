/*
 * Computes per-segment transforms for a segmented mesh (MalhaColosso) each frame. The constructor
 * builds a rest matrix per segment, gathers the parentless rigid segments into a chain sorted by
 * ordem, and precomputes two sway axes for spine segments. posar(t, tb) then picks an animation by
 * the mesh id and overwrites the public seg, pulso and semK in place, so callers read them after
 * calling it. The scratch objects t0, t1 and v are shared by the pose methods. The static semente
 * and solta work only from the mesh's espinhos rows and never touch instance state.
 */
package com.dragonminez.champions.fauna.espaco.cliente.colossos;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class PoseColosso {

    private final MalhaColosso m;
    /**
     * Rest transform per segment. JOML's 16-float constructor is column-major, so x, y, z become
     * the basis columns and pos becomes the translation.
     */
    private final Matrix4f[] repouso;

    /**
     * Indices of segments that are rigid, have no pai and have ordem >= 0, sorted by ordem. This
     * is the chain that arquipelago bends.
     */
    private final int[] coluna;
    /**
     * Accumulated chain transform per segment index. Entries outside coluna stay identity.
     */
    private final Matrix4f[] colunaT;

    /**
     * Unit axes perpendicular to the direction of lods[0].centro. They are set only for spine
     * segments that have a first LOD and are null otherwise.
     */
    private final float[][] eixo1, eixo2;
    /**
     * Core radius plus the mean of column 3 of espinhos, or plus 500 when there are none.
     * semeadora divides its sway amounts by this to get angles.
     */
    private final float refEspinho;

    private final Matrix4f t0 = new Matrix4f(), t1 = new Matrix4f();
    private final Vector3f v = new Vector3f();

    public final Matrix4f[] seg;
    public final float[] pulso;
    public float semK = 1f;

    public PoseColosso(MalhaColosso malha) {
        this.m = malha;
        int n = malha.segs.length;
        this.repouso = new Matrix4f[n];
        this.seg = new Matrix4f[n];
        this.pulso = new float[n];
        this.eixo1 = new float[n][];
        this.eixo2 = new float[n][];
        int nCol = 0;
        for (int i = 0; i < n; i++) {
            MalhaColosso.Seg s = malha.segs[i];
            repouso[i] = new Matrix4f(
                    s.x[0], s.x[1], s.x[2], 0,
                    s.y[0], s.y[1], s.y[2], 0,
                    s.z[0], s.z[1], s.z[2], 0,
                    s.pos[0], s.pos[1], s.pos[2], 1);
            seg[i] = new Matrix4f(repouso[i]);
            pulso[i] = 1f;
            // Counts chain members first so the second pass can fill an exactly sized array.
            if (s.rigido() && s.pai == null && s.ordem >= 0) nCol++;

            if (s.espinhos() && s.lods[0] != null) {
                float[] c = s.lods[0].centro;
                Vector3f d = new Vector3f(c[0], c[1], c[2]);
                // A near-zero centre falls back to +Z so normalize has a direction to work with.
                if (d.lengthSquared() < 1e-6f) d.set(0, 0, 1);
                d.normalize();
                // The cross product with a fixed skewed vector gives a1 perpendicular to d, and
                // the second cross gives a2 perpendicular to both.
                Vector3f a1 = new Vector3f(d).cross(0.13f, 1f, 0.31f).normalize();
                Vector3f a2 = new Vector3f(d).cross(a1).normalize();
                eixo1[i] = new float[]{a1.x, a1.y, a1.z};
                eixo2[i] = new float[]{a2.x, a2.y, a2.z};
            }
        }

        int[] col = new int[nCol];
        int k = 0;
        for (int i = 0; i < n; i++) {
            MalhaColosso.Seg s = malha.segs[i];
            if (s.rigido() && s.pai == null && s.ordem >= 0) col[k++] = i;
        }

        // Insertion sort on ordem keeps equal ordem values in mesh order. For example, ordem 3, 1,
        // 2 becomes 1, 2, 3.
        for (int a = 1; a < col.length; a++) {
            int x = col[a], b = a - 1;
            while (b >= 0 && malha.segs[col[b]].ordem > malha.segs[x].ordem) {
                col[b + 1] = col[b];
                b--;
            }
            col[b + 1] = x;
        }
        this.coluna = col;
        this.colunaT = new Matrix4f[n];
        for (int i = 0; i < n; i++) colunaT[i] = new Matrix4f();

        float soma = 0f;
        int ne = 0;
        for (float[] e : malha.espinhos) {
            soma += e[3];
            ne++;
        }
        // Example: spines of length 100 and 300 with raioNucleo 1000 give 1200.
        this.refEspinho = malha.raioNucleo + (ne > 0 ? soma / ne : 500f);
    }

    public MalhaColosso malha() {
        return m;
    }

    public void posar(double t, double tb) {

        // Any id other than the three handled resets every segment to rest.
        switch (m.id) {
            case "arquipelago" -> arquipelago(t);
            case "semeadora" -> semeadora(t, tb);
            case "carcaca" -> carcaca(t);
            default -> padrao();
        }
    }

    /**
     * Tuning values for semente and solta.
     */
    public static final float  SEM_VAR  = 0.70f;
    public static final float  SEM_SORTE= 0.180f;
    public static final float  SEM_V0   = 430f;
    public static final float  SEM_VINF = 42f;
    public static final float  SEM_T1   = 0.85f;
    public static final float  SEM_OM   = 0.85f;
    public static final float  SEM_T2   = 2.4f;
    public static final int    SEM_K    = 7;

    private void padrao() {
        for (int i = 0; i < seg.length; i++) {
            seg[i].set(repouso[i]);
            pulso[i] = 1f;
        }
        semK = 1f;
    }

    private void arquipelago(double t) {
        MalhaColosso.Seg[] S = m.segs;
        final double PER = 7.5;
        final double P = 0.30d;
        final double ta = -0.78, tbb = +0.98;

        int nc = coluna.length;
        for (Matrix4f x : colunaT) x.identity();
        if (nc > 0) {
            // The middle chain element stays fixed, and bending spreads outward from it. With nc =
            // 5, meio is 2: elements 3 and 4 are built forward using junta0, and 1 and 0 backward
            // using junta1. Each element composes its neighbour's transform with its own joint
            // rotation, so the offsets grow toward both ends.
            int meio = nc >>> 1;
            colunaT[coluna[meio]].identity();
            for (int i = meio + 1; i < nc; i++) {
                MalhaColosso.Seg s = S[coluna[i]];
                junta(s.junta0, t, i, t0);
                colunaT[coluna[i]].set(colunaT[coluna[i - 1]]).mul(t0);
            }
            for (int i = meio - 1; i >= 0; i--) {
                MalhaColosso.Seg s = S[coluna[i]];
                junta(s.junta1, t, i, t0);
                colunaT[coluna[i]].set(colunaT[coluna[i + 1]]).mul(t0);
            }
        }

        for (int k = 0; k < S.length; k++) {
            MalhaColosso.Seg s = S[k];

            // Segments with a parent follow the parent's chain transform. The rest use their own
            // entry, which is identity if they are not in the chain.
            Matrix4f tp = (s.paiIndice >= 0) ? colunaT[s.paiIndice] : colunaT[k];
            seg[k].set(tp).mul(repouso[k]);
            int ordem = (s.ordem >= 0) ? s.ordem : (s.par >= 0 ? s.par : 0);
            // Ranges from 0.56 to 1.0 with a period of 6, phase-shifted by order.
            pulso[k] = (float) (0.78 + 0.22 * Math.sin((2 * Math.PI * t) / 6.0 - ordem * 0.5));

            if (s.cilio()) {
                // Phase in [0,1) of a 7.5-unit cycle, staggered by par. The +10 and double modulo
                // keep it non-negative. Example: t = 3, par 0 gives u = 0.4, the return branch, r
                // ≈ 0.143, and th ≈ 0.98 − 1.76·0.0117 ≈ 0.96.
                double u = ((t / PER - (s.par >= 0 ? s.par : 0) * 0.075 + 10) % 1 + 1) % 1;
                double th;
                // A quick ease-out stroke from ta to tbb over the first 30% of the cycle, followed
                // by a slower ease-in-out return.
                if (u < P) {
                    double w = eout(u / P);
                    th = ta + (tbb - ta) * w;
                } else {
                    double r = (u - P) / (1 - P);
                    th = tbb + (ta - tbb) * eio(r);
                }
                seg[k].rotateX((float) (-th));
            }
        }
        semK = 1f;
    }

    /**
     * Writes into out a tiny rotation of 0.45°, 0.70° and 0.30° peak about X, Y and Z, with
     * periods 19, 26 and 31 and phases shifted by the chain index. When a pivot p is given, the
     * rotation happens about p by translating there and back.
     */
    private void junta(float[] p, double t, int i, Matrix4f out) {

        double ax = Math.toRadians(0.45 * Math.sin((2 * Math.PI * t) / 19.0 - 0.4 * i + 1.3));
        double ay = Math.toRadians(0.70 * Math.sin((2 * Math.PI * t) / 26.0 - 0.55 * i));
        double az = Math.toRadians(0.30 * Math.sin((2 * Math.PI * t) / 31.0 - 0.30 * i));
        if (p == null) {
            out.identity().rotateXYZ((float) ax, (float) ay, (float) az);
        } else {

            out.identity().translate(p[0], p[1], p[2])
                    .rotateXYZ((float) ax, (float) ay, (float) az)
                    .translate(-p[0], -p[1], -p[2]);
        }
    }

    private void semeadora(double t, double tb) {
        // A NaN tb means no event. pre smoothly rises over the 1.8 units before tb and fades
        // within 0.3 after it. pos ramps linearly over 0.06, then decays exponentially with time
        // constant 1.4.
        boolean tem = !Double.isNaN(tb);
        double pre = tem ? ss(tb - 1.8, tb - 0.05, t) * (1.0 - ss(tb, tb + 0.30, t)) : 0.0;
        double pos = tem ? soco(t, tb, 0.06, 1.4) : 0.0;

        // One full Z turn per 600 time units. The modulo keeps the float angle small for large t.
        float giro = (float) ((t * 2 * Math.PI / 600.0) % (2 * Math.PI));
        t1.identity().rotateZ(giro);

        // The event boosts the slow sway amplitude up to 2.8× and adds a fast tremor term tr.
        double amp = 7.0 * (1 + 1.8 * pos);
        double tr = 2.6 * pre + 1.4 * pos;

        for (int k = 0; k < m.segs.length; k++) {
            MalhaColosso.Seg s = m.segs[k];
            seg[k].set(t1);
            if (s.espinhos() && eixo1[k] != null) {
                double fase = k * 2.39996323;
                // A slow sway scaled by amp plus a fast tremor scaled by tr, divided by refEspinho
                // to give a small angle.
                double a1 = (Math.sin(t * 0.61 + fase) * amp + Math.sin(t * 23.0 + fase * 3.0) * tr) / refEspinho;
                double a2 = (Math.cos(t * 0.47 + fase * 1.3) * amp + Math.cos(t * 19.0 + fase * 2.0) * tr) / refEspinho;
                float[] e1 = eixo1[k], e2 = eixo2[k];
                // The resulting order is t1 · R(e1) · R(e2) · repouso, because the rest matrix is
                // multiplied last.
                seg[k].rotate((float) a1, e1[0], e1[1], e1[2]).rotate((float) a2, e2[0], e2[1], e2[2]);
                pulso[k] = 1f;
            } else {

                pulso[k] = (float) (0.85 + 0.15 * Math.sin(t * 1.3) + 0.80 * pre);
            }
            seg[k].mul(repouso[k]);
        }
        // Reaches 2.6 at the peak of pre.
        semK = (float) (1.0 + 1.6 * pre);
    }

    /**
     * Gives the position at time tau after release of seed j out of k for spine i, rotated about
     * Z. The direction is tilted 0.17 off the spine axis, and the travel distance comes from a
     * decaying velocity.
     */
    public static void semente(MalhaColosso m, int i, int j, int k,
                               double tau, double giroModelo, Vector3f out) {
        float[] q = m.espinhos[i];
        float dx = q[0], dy = q[1], dz = q[2];
        float len = q[3], rr = q[5];

        // The helper vector is Y unless the spine points nearly along Y, in which case X is used
        // to avoid a degenerate cross product.
        float tx = Math.abs(dy) < 0.9f ? 0f : 1f;
        float ty = Math.abs(dy) < 0.9f ? 1f : 0f, tz = 0f;
        float p1x = dy * tz - dz * ty, p1y = dz * tx - dx * tz, p1z = dx * ty - dy * tx;
        float l1 = (float) Math.sqrt(p1x * p1x + p1y * p1y + p1z * p1z);
        if (l1 < 1e-6f) l1 = 1f;
        p1x /= l1;
        p1y /= l1;
        p1z /= l1;
        float p2x = dy * p1z - dz * p1y, p2y = dz * p1x - dx * p1z, p2z = dx * p1y - dy * p1x;
        // Spreads the k seeds evenly around the spine, and rr·5.1 rotates the pattern per spine.
        double ph = (double) j / k * 2.0 * Math.PI + rr * 5.1;
        double ex = dx + (p1x * Math.cos(ph) + p2x * Math.sin(ph)) * 0.17;
        double ey = dy + (p1y * Math.cos(ph) + p2y * Math.sin(ph)) * 0.17;
        double ez = dz + (p1z * Math.cos(ph) + p2z * Math.sin(ph)) * 0.17;
        double el = Math.sqrt(ex * ex + ey * ey + ez * ez);
        ex /= el;
        ey /= el;
        ez /= el;

        // Each seed's launch speed falls in [0.75, 1.25)·430, using a pseudo-random value.
        double v0 = SEM_V0 * (0.75 + 0.5 * hash1(i * 7 + j, 3.0));
        // The integral of a speed that decays from v0 to SEM_VINF with time constant SEM_T1. It is
        // 0 at tau = 0, and for large tau it is about 42·tau + 0.85·(v0 − 42).
        double s = SEM_VINF * tau + (v0 - SEM_VINF) * SEM_T1 * (1 - Math.exp(-tau / SEM_T1));
        // Spin angle that saturates at SEM_OM·SEM_T2 = 2.04 rad, offset by the model's own
        // rotation.
        double psi = SEM_OM * SEM_T2 * (1 - Math.exp(-tau / SEM_T2)) + giroModelo;
        // Seeds start 12 units beyond the spine tip along the spine direction.
        double pr = m.raioNucleo + len + 12f;
        double x = dx * pr + ex * s, y = dy * pr + ey * s, z = dz * pr + ez * s;
        double c = Math.cos(psi), sn = Math.sin(psi);
        out.set((float) (x * c - y * sn), (float) (x * sn + y * c), (float) z);
    }

    public static double solta(MalhaColosso m, int i) {
        float[] q = m.espinhos[i];
        // atan2 maps the spine's azimuth into [0,1]. Example: direction (−1, 0) gives 1.0, so the
        // delay is 0.70 + 0.18·q[5].
        double az = Math.atan2(q[1], q[0]) / (2 * Math.PI) + 0.5;
        return SEM_VAR * az + SEM_SORTE * q[5];
    }

    private void carcaca(double t) {

        int f = m.falta;
        // A missing or out-of-range falta falls back to a pivot at z = 0.
        float zq = (f >= 0 && f < m.vertebrasZ.length) ? m.vertebrasZ[f] : 0f;
        // Rotates the piece about a pivot at z = zq with a slow wobble, then shifts it by (0, −30,
        // 70).
        t1.identity().translate(0, 0, 70f).translate(0, -30f, zq)
                .rotateXYZ((float) (0.10 + 0.012 * Math.sin(t * 0.05)),
                        (float) (0.16 + 0.010 * Math.sin(t * 0.037 + 1.0)), -0.20f)
                .translate(0, 0, -zq);

        for (int k = 0; k < m.segs.length; k++) {
            MalhaColosso.Seg s = m.segs[k];

            // Loose segments spin slowly about a per-index pseudo-random axis and bob 6 units in
            // Y. The rest translation is stripped from t0 so the spin happens about the segment's
            // own origin.
            if (s.solto >= 0) {
                v.set((float) (hash1(k, 1) - 0.5), (float) (hash1(k, 2) - 0.5), (float) (hash1(k, 3) - 0.5));
                if (v.lengthSquared() < 1e-6f) v.set(0, 1, 0);
                v.normalize();
                double ang = t * (0.015 + 0.020 * hash1(k, 4)) + k;

                t0.set(repouso[k]).setTranslation(0, 0, 0);
                seg[k].identity()
                        .translate(s.pos[0], (float) (s.pos[1] + 6.0 * Math.sin(t * 0.1 + k)), s.pos[2])
                        .rotate((float) (ang % (2 * Math.PI)), v.x, v.y, v.z)
                        .mul(t0);
            } else if (s.peca == 1) {

                seg[k].set(t1).mul(repouso[k]);
            } else {

                seg[k].set(repouso[k]);
            }
            // Ranges from 0.4 to 1.0, phase-shifted per segment.
            pulso[k] = (float) (0.70 + 0.30 * Math.sin(t * 0.8 + k * 0.9));
        }
        semK = 1f;
    }

    static double sat(double u) {
        return u < 0 ? 0 : (u > 1 ? 1 : u);
    }

    /**
     * Smoothstep of x between a and b; ss(0, 1, 0.5) = 0.5.
     */
    static double ss(double a, double b, double x) {
        double u = sat((x - a) / (b - a));
        return u * u * (3 - 2 * u);
    }

    /**
     * Cubic ease-out; eout(0.5) = 0.875.
     */
    static double eout(double u) {
        u = sat(u);
        return 1 - (1 - u) * (1 - u) * (1 - u);
    }

    /**
     * Cubic ease-in-out, symmetric about 0.5, where it equals 0.5.
     */
    static double eio(double u) {
        u = sat(u);
        return u < 0.5 ? 4 * u * u * u : 1 - Math.pow(-2 * u + 2, 3) / 2.0;
    }

    /**
     * Zero before t0, a linear rise to 1 over sobe, then exponential decay with time constant cai.
     * The max guards against zero durations.
     */
    static double soco(double t, double t0, double sobe, double cai) {
        return t < t0 ? 0.0
                : (t < t0 + sobe ? (t - t0) / Math.max(1e-6, sobe)
                : Math.exp(-(t - t0 - sobe) / Math.max(1e-6, cai)));
    }

    /**
     * Pseudo-random value in [0,1), taken as the fractional part of a scaled sine and
     * deterministic for the same i and s.
     */
    static double hash1(double i, double s) {
        double v = Math.sin(i * 127.1 + s * 311.7) * 43758.5453;
        return v - Math.floor(v);
    }
}
