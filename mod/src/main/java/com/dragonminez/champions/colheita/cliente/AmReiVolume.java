/*
 * Approximates the cubes of the bones that AmMundoRei publishes with capsules, and pushes a
 * standing body sideways out of them; the body is a vertical segment of height H_CORPO and radius
 * R_CORPO. preparar turns each cube into one to four local capsules, once per bone array.
 * atualizar places them through the bone matrices into rel, relative to a base point. absoluto
 * adds a base to fill cap and the broad-phase box CAIXA. desvia, dentro, penMax and sair read a
 * packed array of seven doubles per capsule (two endpoints, then the radius) and move only x and z
 * of the point.
 */
package com.dragonminez.champions.colheita.cliente;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

public final class AmReiVolume {

    private AmReiVolume() {}

    /**
     * Reads a system property as a number clamped to [lo, hi]; a missing property, or one that
     * Double.parseDouble rejects, yields padrao.
     */
    static double num(String k, double padrao, double lo, double hi) {
        try {
            String v = System.getProperty(k);
            return v == null ? padrao : clamp(Double.parseDouble(v.trim()), lo, hi);
        } catch (RuntimeException e) { return padrao; }
    }

    /**
     * On unless the property is exactly "false" in any letter case; any other value leaves it on.
     */
    public static final boolean LIGADO = !"false".equalsIgnoreCase(
            System.getProperty("dragonminez.champions.amanhecer.desvioRei.ossos", "true"));

    public static final double H_CORPO = 1.80;

    public static final double R_CORPO = 0.35;

    public static final double FOLGA = 2.5;

    /**
     * Clamped to at most FOLGA so that the broad-phase margin r + R_CORPO + FOLGA used by perto
     * and Viz never drops a capsule that empurra, given this margin (need = r + R_CORPO + margem),
     * would still push against.
     */
    public static final double MARGEM = num("dragonminez.champions.amanhecer.desvioRei.margem", 0.8, 0.0, FOLGA);

    public static final double TAU = num("dragonminez.champions.amanhecer.desvioRei.memoria", 0.6, 0.0, 10.0);

    public static final int PASSOS = 4;

    /**
     * Identity of the bone array that the local capsules were built from; a different array
     * reference makes atualizar rebuild them.
     */
    private static GeoBone[] ultimosOssos;

    /**
     * Bone index of each local capsule, parallel to loc.
     */
    private static int[] osso = new int[0];

    /**
     * Local capsules, seven doubles each: endpoint a, endpoint b, radius; nLoc counts the filled
     * entries.
     */
    private static double[] loc = new double[0];
    private static int nLoc;

    /**
     * Capsules placed for the current frame relative to the base, in the same layout; only the
     * first n are valid.
     */
    static double[] rel = new double[0];

    static double[] baseUlt;

    /**
     * rel shifted by the base given to absoluto; only the first n entries are valid.
     */
    public static double[] cap = new double[0];
    public static int n;

    /**
     * Scratch buffers reused by ponto, so ponto calls must not interleave.
     */
    private static final Vector3f V = new Vector3f();
    private static final double[] W = new double[3];

    /**
     * Returns false with n at zero when disabled, when the model is hidden, or when the matrices
     * are missing or fewer than the bones. A capsule whose bone matrix is null is skipped and the
     * next one takes its slot, so rel stays packed.
     */
    static boolean atualizar() {
        n = 0;
        if (!LIGADO || !AmMundoRei.visivel) return false;
        GeoBone[] o = AmMundoRei.ossos;
        Matrix4f[] M = AmMundoRei.mats;
        if (o == null || o.length == 0 || M == null || M.length < o.length) return false;

        // Compares the array reference, not its contents.
        if (o != ultimosOssos) preparar(o);
        if (nLoc == 0) return false;
        if (rel.length < nLoc * 7) rel = new double[nLoc * 7];

        // Radii are scaled by 16·esc and by the bone's largest stretch; a bone scaled by
        // diag(2,1,1) doubles every radius, while the endpoints follow the matrix exactly.
        double k = 16.0 * AmMundoRei.esc;
        double[] b = tres(AmMundoRei.bx, AmMundoRei.by, AmMundoRei.bz);
        baseUlt = b;

        int ultimo = -1;
        double esc = 1.0;
        for (int q = 0; q < nLoc; q++) {
            int i = osso[q];
            Matrix4f m = M[i];
            if (m == null) continue;
            // preparar writes each bone's capsules contiguously, so the norm is computed once per
            // bone rather than once per capsule.
            if (i != ultimo) { esc = normaEspectral(m.m00(), m.m10(), m.m20(),
                    m.m01(), m.m11(), m.m21(), m.m02(), m.m12(), m.m22()); ultimo = i; }
            int s = q * 7;
            int j = n * 7;
            ponto(m, loc[s], loc[s + 1], loc[s + 2], b, rel, j);
            ponto(m, loc[s + 3], loc[s + 4], loc[s + 5], b, rel, j + 3);
            rel[j + 6] = loc[s + 6] * k * esc;
            n++;
        }
        return n > 0;
    }

    static final double[] CAIXA = new double[6];
    static final double FOLGA_VIZ = 6.0;

    /**
     * Needs atualizar to have filled rel and n. Each box edge is the capsule's endpoint extent
     * widened by r + R_CORPO + FOLGA, the margin perto uses, so a point longe calls far fails
     * every perto test. With n at zero the box stays at +inf/−inf and longe calls every point far.
     */
    static void absoluto(double[] base3) {
        if (cap.length < n * 7) cap = new double[n * 7];
        double[] caixa = CAIXA;
        caixa[0] = caixa[1] = caixa[2] = Double.POSITIVE_INFINITY;
        caixa[3] = caixa[4] = caixa[5] = Double.NEGATIVE_INFINITY;
        for (int q = 0; q < n; q++) {
            int j = q * 7;
            cap[j]     = rel[j]     + base3[0];
            cap[j + 1] = rel[j + 1] + base3[1];
            cap[j + 2] = rel[j + 2] + base3[2];
            cap[j + 3] = rel[j + 3] + base3[0];
            cap[j + 4] = rel[j + 4] + base3[1];
            cap[j + 5] = rel[j + 5] + base3[2];
            cap[j + 6] = rel[j + 6];
            double m = cap[j + 6] + R_CORPO + FOLGA;
            for (int e = 0; e < 3; e++) {
                caixa[e]     = Math.min(caixa[e],     Math.min(cap[j + e], cap[j + 3 + e]) - m);
                caixa[3 + e] = Math.max(caixa[3 + e], Math.max(cap[j + e], cap[j + 3 + e]) + m);
            }
        }
    }

    /**
     * True when the body, spanning p[1] to p[1] + H_CORPO, lies outside CAIXA on any axis;
     * touching a face also counts as far.
     */
    static boolean longe(double[] p) {
        return  p[0] <= CAIXA[0] || p[0] >= CAIXA[3] || p[2] <= CAIXA[2] || p[2] >= CAIXA[5]
                || p[1] + H_CORPO <= CAIXA[1] || p[1] >= CAIXA[4];
    }

    /**
     * Sends a bone-local point through the bone matrix, AmMundoRei.mundo and tres, then stores it
     * minus the base b at out[j..j+2].
     */
    private static void ponto(Matrix4f m, double x, double y, double z, double[] b, double[] out, int j) {
        m.transformPosition(V.set((float) x, (float) y, (float) z));
        AmMundoRei.mundo(V.x, V.y, V.z, W, 0);
        double[] t = tres(W[0], W[1], W[2]);
        out[j]     = t[0] - b[0];
        out[j + 1] = t[1] - b[1];
        out[j + 2] = t[2] - b[2];
    }

    /**
     * Flips the sign of the third coordinate of AmCliente.show's result, in that same array.
     */
    private static double[] tres(double wx, double wy, double wz) {
        double[] s = AmCliente.show(wx, wy, wz);
        s[2] = -s[2];
        return s;
    }

    /**
     * Reserves four slots per cube, the most capsulasDoCubo emits, then packs capsules bone by
     * bone. Cubes without vertices are skipped, so nLoc can fall below the reserved count. The
     * pivot is divided by 16, while vertex positions are used unscaled.
     */
    private static void preparar(GeoBone[] o) {
        int total = 0;
        for (GeoBone b : o) if (b != null) total += b.getCubes().size() * 4;
        double[] out = new double[total * 7];
        int[] os = new int[total];
        int q = 0;
        double[] lim = new double[6];
        double[] piv = new double[3];
        double[] rot = new double[3];
        for (int i = 0; i < o.length; i++) {
            if (o[i] == null) continue;
            for (GeoCube c : o[i].getCubes()) {
                if (!limites(c, lim)) continue;
                piv[0] = c.pivot().f_82479_ / 16.0;
                piv[1] = c.pivot().f_82480_ / 16.0;
                piv[2] = c.pivot().f_82481_ / 16.0;
                rot[0] = c.rotation().f_82479_;
                rot[1] = c.rotation().f_82480_;
                rot[2] = c.rotation().f_82481_;
                int m = capsulasDoCubo(lim, piv, rot, out, q);
                for (int k = 0; k < m; k++) os[q + k] = i;
                q += m;
            }
        }
        loc = out;
        osso = os;
        nLoc = q;
        ultimosOssos = o;
    }

    /**
     * Fills l with the min x, y, z and then the max x, y, z of the vertices of non-null quads;
     * returns false when there are none, leaving l at ±MAX_VALUE.
     */
    private static boolean limites(GeoCube c, double[] l) {
        l[0] = l[1] = l[2] = Double.MAX_VALUE;
        l[3] = l[4] = l[5] = -Double.MAX_VALUE;
        int k = 0;
        for (GeoQuad g : c.quads()) {
            if (g == null) continue;
            for (GeoVertex v : g.vertices()) {
                Vector3f p = v.position();
                l[0] = Math.min(l[0], p.x()); l[1] = Math.min(l[1], p.y()); l[2] = Math.min(l[2], p.z());
                l[3] = Math.max(l[3], p.x()); l[4] = Math.max(l[4], p.y()); l[5] = Math.max(l[5], p.z());
                k++;
            }
        }
        return k > 0;
    }

    static double clamp(double v, double a, double b) { return v < a ? a : (v > b ? b : v); }

    /**
     * Smoothstep: 0 for u ≤ 0 and 1 for u ≥ 1; u = 0.5 gives 0.5 and u = 0.25 gives 0.15625.
     */
    static double ss(double u) { u = clamp(u, 0.0, 1.0); return u * u * (3.0 - 2.0 * u); }

    /**
     * Returns the largest singular value of the 3×3 matrix. It forms the symmetric Gram matrix B,
     * finds B's largest eigenvalue with the closed trigonometric form for symmetric 3×3 matrices,
     * and takes the square root. With vanishing off-diagonal terms the eigenvalues are the
     * diagonal: diag(2,1,1) gives b00 = 4 and a result of 2. Clamping det/2 keeps acos in range
     * under rounding, and the factor 1.000001 rounds the result up slightly.
     */
    static double normaEspectral(double m00, double m01, double m02,
                                 double m10, double m11, double m12,
                                 double m20, double m21, double m22) {
        double b00 = m00 * m00 + m10 * m10 + m20 * m20;
        double b11 = m01 * m01 + m11 * m11 + m21 * m21;
        double b22 = m02 * m02 + m12 * m12 + m22 * m22;
        double b01 = m00 * m01 + m10 * m11 + m20 * m21;
        double b02 = m00 * m02 + m10 * m12 + m20 * m22;
        double b12 = m01 * m02 + m11 * m12 + m21 * m22;
        double p1 = b01 * b01 + b02 * b02 + b12 * b12;
        double e;
        if (p1 < 1e-30) {
            e = Math.max(b00, Math.max(b11, b22));
        } else {
            double q = (b00 + b11 + b22) / 3.0;
            double p2 = (b00 - q) * (b00 - q) + (b11 - q) * (b11 - q) + (b22 - q) * (b22 - q) + 2.0 * p1;
            double p = Math.sqrt(p2 / 6.0);
            double c00 = (b00 - q) / p, c11 = (b11 - q) / p, c22 = (b22 - q) / p;
            double c01 = b01 / p, c02 = b02 / p, c12 = b12 / p;
            double det = c00 * (c11 * c22 - c12 * c12) - c01 * (c01 * c22 - c12 * c02)
                    + c02 * (c01 * c12 - c11 * c02);
            double r = clamp(det / 2.0, -1.0, 1.0);
            double phi = Math.acos(r) / 3.0;
            e = q + 2.0 * p * Math.cos(phi);
        }
        return Math.sqrt(Math.max(0.0, e)) * 1.000001;
    }

    /**
     * Row-major Rz·Ry·Rx: the x rotation applies first, then y, then z, with angles in radians.
     */
    static double[] rotZYX(double rx, double ry, double rz) {
        double cx = Math.cos(rx), sx = Math.sin(rx);
        double cy = Math.cos(ry), sy = Math.sin(ry);
        double cz = Math.cos(rz), sz = Math.sin(rz);
        return new double[] {
                cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx,
                sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx,
                -sy,     cy * sx,                cy * cx
        };
    }

    /**
     * Covers a cube's box with m capsules that run along the longest axis ax, each taking one
     * slice of the next-longest axis u. m = ceil(d[u]/d[w]) clamped to 1..4; the 1e-9 keeps an
     * exact ratio such as 2/1 at 2. Each slice's cross-section has half-diagonal h, r = 1.15·h,
     * and the endpoints are pulled in by sqrt(r² − h²) so each end cap just reaches the box
     * corners. For a 4×1×1 box: m = 1, h ≈ 0.707, r ≈ 0.813, L ≈ 2 − 0.401 = 1.599.
     */
    static int capsulasDoCubo(double[] lim, double[] piv, double[] rot, double[] out, int at) {
        double[] d = { lim[3] - lim[0], lim[4] - lim[1], lim[5] - lim[2] };
        double[] c = { (lim[0] + lim[3]) / 2.0, (lim[1] + lim[4]) / 2.0, (lim[2] + lim[5]) / 2.0 };

        int ax = (d[0] >= d[1] && d[0] >= d[2]) ? 0 : (d[1] >= d[2] ? 1 : 2);
        int u = (ax + 1) % 3, w = (ax + 2) % 3;
        if (d[u] < d[w]) { int t = u; u = w; w = t; }

        int m = (int) clamp(Math.ceil(d[u] / Math.max(d[w], 1e-6) - 1e-9), 1, 4);
        double lu = d[u] / m;
        double h = 0.5 * Math.hypot(lu, d[w]);
        double r = 1.15 * h;
        double L = d[ax] / 2.0 - Math.sqrt(r * r - h * h);
        // When the box is too short for that, a single sphere of radius hypot(h, d[ax]/2) at the
        // slice centre reaches every corner.
        if (L < 0.0) { L = 0.0; r = Math.hypot(h, d[ax] / 2.0); }

        // Endpoints are rotated about the cube pivot before being written at slot at; the return
        // is the count written.
        double[] R = rotZYX(rot[0], rot[1], rot[2]);

        for (int k = 0; k < m; k++) {
            double[] cc = c.clone();
            cc[u] = lim[u] + lu * (k + 0.5);
            double[] a = cc.clone();
            double[] b = cc.clone();
            a[ax] -= L;
            b[ax] += L;
            int j = (at + k) * 7;
            girar(R, a, piv, out, j);
            girar(R, b, piv, out, j + 3);
            out[j + 6] = r;
        }
        return m;
    }

    private static void girar(double[] R, double[] v, double[] piv, double[] out, int j) {
        double x = v[0] - piv[0], y = v[1] - piv[1], z = v[2] - piv[2];
        out[j]     = piv[0] + R[0] * x + R[1] * y + R[2] * z;
        out[j + 1] = piv[1] + R[3] * x + R[4] * y + R[5] * z;
        out[j + 2] = piv[2] + R[6] * x + R[7] * y + R[8] * z;
    }

    /**
     * Closest points between the capsule segment a + t·e and the body segment p + s·(0, H_CORPO,
     * 0), with t and s in [0, 1]; A is H_CORPO squared (1.8² = 3.24). o receives the closest
     * capsule point (0–2), the horizontal distance dh (3), the vertical gap dv from that point to
     * the body point (4), and their combined distance (5).
     */
    static double[] par(double[] p, double[] C, int j, double[] o) {
        double ax = C[j], ay = C[j + 1], az = C[j + 2];
        double ex = C[j + 3] - ax, ey = C[j + 4] - ay, ez = C[j + 5] - az;
        double rx = p[0] - ax, ry = p[1] - ay, rz = p[2] - az;
        double A = 3.24;

        double E = ex * ex + ey * ey + ez * ez;
        double F = ex * rx + ey * ry + ez * rz;
        double Cc = H_CORPO * ry;
        double t, s;
        // A capsule with coincident endpoints is a sphere: t is 0, and s is the body height
        // nearest a's y.
        if (E <= 1e-12) {
            t = 0.0;
            s = clamp(-Cc / A, 0.0, 1.0);
        } else {
            double B = H_CORPO * ey;
            double den = A * E - B * B;
            s = (den > 1e-12) ? clamp((B * F - Cc * E) / den, 0.0, 1.0) : 0.0;
            t = (B * s + F) / E;
            // If t leaves [0, 1] it is clamped and s is recomputed against that endpoint.
            if (t < 0.0) { t = 0.0; s = clamp(-Cc / A, 0.0, 1.0); }
            else if (t > 1.0) { t = 1.0; s = clamp((B - Cc) / A, 0.0, 1.0); }
        }

        double qx = ax + ex * t, qy = ay + ey * t, qz = az + ez * t;
        double dh = Math.hypot(p[0] - qx, p[2] - qz);
        double dv = p[1] + H_CORPO * s - qy;
        o[0] = qx; o[1] = qy; o[2] = qz; o[3] = dh; o[4] = dv; o[5] = Math.hypot(dh, dv);
        return o;
    }

    /**
     * Cheap box test run before par: the body span must overlap the capsule's endpoint box widened
     * by r + R_CORPO + FOLGA on all three axes.
     */
    static boolean perto(double[] p, double[] C, int j) {
        double m = C[j + 6] + R_CORPO + FOLGA;
        return  p[0] > Math.min(C[j], C[j + 3]) - m     && p[0] < Math.max(C[j], C[j + 3]) + m
                && p[2] > Math.min(C[j + 2], C[j + 5]) - m && p[2] < Math.max(C[j + 2], C[j + 5]) + m
                && p[1] + H_CORPO > Math.min(C[j + 1], C[j + 4]) - m && p[1] < Math.max(C[j + 1], C[j + 4]) + m;
    }

    /**
     * Moves p horizontally until its distance to the capsule just exceeds need = r + R_CORPO +
     * margem, keeping the vertical gap dv, so the new horizontal distance is sqrt(alvo² − dv²).
     * Returns the distance moved, or 0 when already clear. Because dist ≥ |dv| and alvo > dist,
     * the square root's argument is positive.
     */
    static double empurra(double[] p, double[] C, int j, double kx, double kz, double ang,
                          double margem, double[] o) {
        par(p, C, j, o);
        double need = C[j + 6] + R_CORPO + margem;
        double dist = o[5];
        if (dist >= need) return 0.0;
        double alvo = need * 1.000001 + 1e-6;
        double dv = o[4];
        double dh = o[3];
        double dh2 = Math.sqrt(Math.max(0.0, alvo * alvo - dv * dv));

        double ux = 0.0, uz = 0.0;
        if (dh > 1e-6) { ux = (p[0] - o[0]) / dh; uz = (p[2] - o[2]) / dh; }

        // Sideways direction w: for a capsule long in x/z it is the horizontal normal of its axis
        // on p's side, with ang deciding when p lies on the axis; for a short capsule it points
        // away from (kx, kz), or along ang when p sits there.
        double ex = C[j + 3] - C[j], ez = C[j + 5] - C[j + 2];
        double le = Math.hypot(ex, ez);
        double wx, wz;
        if (le > 0.25 * need) {
            wx = -ez / le; wz = ex / le;
            double lado = wx * (p[0] - C[j]) + wz * (p[2] - C[j + 2]);
            if (Math.abs(lado) < 1e-6) lado = wx * Math.cos(ang) + wz * Math.sin(ang);
            if (lado < 0.0) { wx = -wx; wz = -wz; }
        } else {
            double ox = p[0] - kx, oz = p[2] - kz;
            double lo = Math.hypot(ox, oz);
            if (lo > 1e-6) { wx = ox / lo; wz = oz / lo; }
            else { wx = Math.cos(ang); wz = Math.sin(ang); }
        }

        // The radial push u fades into w as p nears the axis; k reaches 1 at dh ≥ need/2. With
        // need = 1.65 and dh = 0.4: u ≈ 0.485, k ≈ 0.477, so the push is about half radial.
        double k = ss(dh / (0.5 * need));
        double vx = ux * k + wx * (1.0 - k);
        double vz = uz * k + wz * (1.0 - k);
        double lv = Math.hypot(vx, vz);
        if (lv < 1e-6) { vx = wx; vz = wz; } else { vx /= lv; vz /= lv; }

        // The new position is measured from the closest capsule point, not from p.
        double nx = o[0] + vx * dh2, nz = o[2] + vz * dh2;
        double mov = Math.hypot(nx - p[0], nz - p[2]);
        p[0] = nx;
        p[2] = nz;
        return mov;
    }

    /**
     * Cached candidate list around (cx, cz): the indices of capsules whose box, widened by an
     * extra FOLGA_VIZ horizontally, contains the centre. While p stays within FOLGA_VIZ of the
     * centre on x and z (vale) at the same height, every capsule perto would accept is in I.
     * Indices are ascending, so desde(i) returns the position of the first index ≥ i, or k.
     */
    static final class Viz {
        int[] I = new int[64];
        int k; double cx, cz;

        void montar(double[] p, double[] C, int n) {
            k = 0; cx = p[0]; cz = p[2];
            for (int i = 0; i < n; i++) {
                int j = i * 7;
                double m = C[j + 6] + R_CORPO + FOLGA;
                double mm = m + FOLGA_VIZ;
                if (cx > Math.min(C[j], C[j + 3]) - mm && cx < Math.max(C[j], C[j + 3]) + mm
                        && cz > Math.min(C[j + 2], C[j + 5]) - mm && cz < Math.max(C[j + 2], C[j + 5]) + mm
                        && p[1] + H_CORPO > Math.min(C[j + 1], C[j + 4]) - m
                        && p[1] < Math.max(C[j + 1], C[j + 4]) + m) {
                    if (k == I.length) I = Arrays.copyOf(I, k * 2);
                    I[k++] = i;
                }
            }
        }

        boolean vale(double[] p) { return Math.abs(p[0] - cx) <= FOLGA_VIZ && Math.abs(p[2] - cz) <= FOLGA_VIZ; }

        int desde(int i) { int q = 0; while (q < k && I[q] < i) q++; return q; }
    }

    /**
     * VIZ serves desvia and VIZ_S serves sair and dentro; both are static and shared.
     */
    private static final Viz VIZ = new Viz();
    private static final Viz VIZ_S = new Viz();

    public static final double SAIDA_MAX = 400.0;

    /**
     * Deepest overlap of the body with any capsule (r + R_CORPO minus distance), or 0 when none
     * overlaps. With a Viz only its candidates are checked, and the list is rebuilt first if p has
     * left it.
     */
    static double penMax(double[] p, double[] C, int n, double[] o) { return penMax(p, C, n, o, null); }

    static double penMax(double[] p, double[] C, int n, double[] o, Viz v) {
        double m = 0.0;
        if (v != null && !v.vale(p)) v.montar(p, C, n);
        int lim = v == null ? n : v.k;
        for (int q = 0; q < lim; q++) {
            int j = (v == null ? q : v.I[q]) * 7;
            if (!perto(p, C, j)) continue;
            par(p, C, j, o);
            double e = C[j + 6] + R_CORPO - o[5];
            if (e > m) m = e;
        }
        return m;
    }

    /**
     * Cost weights in sair's ray order: straight away from (kx, kz) is cheapest, then ±45°, ±90°,
     * ±135° and straight back.
     */
    static final double[] PESO_DIR = { 1.0, 1.15, 1.15, 1.3, 1.3, 1.5, 1.5, 1.5 };

    /**
     * Fallback when pushing leaves p inside. It casts eight horizontal rays: a0, a0 − 45°, a0 +
     * 45°, a0 − 90°, a0 + 90°, a0 − 135°, a0 + 135° and a0 + 180°, where a0 points from (kx, kz)
     * to p, or is ang when they coincide. Each ray steps by the current overlap (at least 0.2)
     * until free, giving up past SAIDA_MAX or 400 steps, then bisects 8 times between the last
     * blocked and first free distance. p moves by the cheapest weighted escape plus 1e-3; on false
     * p is unchanged.
     */
    static boolean sair(double[] p, double[] C, int n, double kx, double kz, double ang, double[] o) {
        double dx = p[0] - kx, dz = p[2] - kz;
        double l = Math.hypot(dx, dz);
        double a0 = l > 1e-6 ? Math.atan2(dz, dx) : ang;

        double melhor = Double.POSITIVE_INFINITY;
        double bx = 0.0, bz = 0.0;
        double[] q = new double[] { p[0], p[1], p[2] };
        Viz v = VIZ_S;
        v.montar(q, C, n);

        for (int k = 0; k < 8; k++) {
            double a = a0 + (k == 7 ? Math.PI : ((k % 2 == 1 ? -1 : 1) * Math.ceil(k / 2.0) * Math.PI / 4.0));
            double ux = Math.cos(a), uz = Math.sin(a);

            double t = 0.0, antes = 0.0;
            boolean ok = false;
            for (int it = 0; it < 400 && t <= SAIDA_MAX; it++) {
                q[0] = p[0] + ux * t; q[2] = p[2] + uz * t;
                double e = penMax(q, C, n, o, v);
                if (e <= 0.0) { ok = true; break; }
                antes = t;
                t += Math.max(e, 0.2);
            }
            if (!ok) continue;

            double lo = antes, hi = t;
            for (int it = 0; it < 8 && hi > lo; it++) {
                double m = (lo + hi) / 2;
                q[0] = p[0] + ux * m; q[2] = p[2] + uz * m;
                if (penMax(q, C, n, o, v) <= 0.0) hi = m; else lo = m;
            }
            double custo = hi * PESO_DIR[k];
            if (custo < melhor) { melhor = custo; bx = ux * (hi + 1e-3); bz = uz * (hi + 1e-3); }
        }
        if (melhor == Double.POSITIVE_INFINITY) return false;
        p[0] += bx;
        p[2] += bz;
        return true;
    }

    /**
     * Pushes p out of the capsules in C for up to PASSOS sweeps, stopping after a sweep that moves
     * nothing, then calls sair if any real overlap remains. The final check uses no margin, so a
     * point only inside the margem band is left as the sweeps put it. Only p[0] and p[2] change;
     * the return is the total horizontal displacement.
     */
    public static double desvia(double[] p, double[] C, int n, double kx, double kz, double ang,
                                double margem) {
        final double x0 = p[0], z0 = p[2];
        double[] o = new double[6];
        Viz v = VIZ;
        v.montar(p, C, n);
        for (int it = 0; it < PASSOS; it++) {
            boolean mexeu = false;
            if (!v.vale(p)) v.montar(p, C, n);

            for (int q = 0; q < v.k; q++) {
                int i = v.I[q];
                // When a push carries p out of the cached area the list is rebuilt, and the sweep
                // resumes at the same capsule index, or ends if no such capsule remains.
                if (!v.vale(p)) { v.montar(p, C, n); q = v.desde(i); if (q >= v.k) break; i = v.I[q]; }
                int j = i * 7;
                if (!perto(p, C, j)) continue;
                if (empurra(p, C, j, kx, kz, ang, margem, o) > 0.0) mexeu = true;
            }
            if (!mexeu) break;
        }

        if (penMax(p, C, n, o, v) > 0.0) sair(p, C, n, kx, kz, ang, o);

        return Math.hypot(p[0] - x0, p[2] - z0);
    }

    /**
     * True when p overlaps some capsule by more than tol; it shares VIZ_S with sair and rebuilds
     * that list on each call.
     */
    public static boolean dentro(double[] p, double[] C, int n, double tol) {
        double[] o = new double[6];
        Viz v = VIZ_S;
        v.montar(p, C, n);
        for (int q = 0; q < v.k; q++) {
            int j = v.I[q] * 7;
            if (!perto(p, C, j)) continue;
            par(p, C, j, o);
            if (o[5] < C[j + 6] + R_CORPO - tol) return true;
        }
        return false;
    }
}
