/*
 * Post-processes arm and head rotations for flight poses using 3x3 rotation matrices. Degree Euler
 * triples become matrices with mat in Z·Y·X order and go back with euler. torcer measures an arm's
 * swing angle psi with psiDe and, past a threshold, twists the arm about its own Y axis by tau.
 * acabar first softly caps psi by a limit that shrinks as hy grows, then twists, and aplicar runs
 * that over a copied pose map for both arms. cabeca composes head roll, yaw and pitch into one
 * matrix and returns radians.
 */
package com.dragonminez.champions.voo.client;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VooAcabamento {

    private VooAcabamento() {}

    static final double D2R = Math.PI / 180.0;

    static final double R2D = 180.0 / Math.PI;

    static double clamp(double v, double a, double b) {
        return Math.max(a, Math.min(b, v));
    }

    /**
     * Quintic smoothstep 6t^5-15t^4+10t^3 on x clamped to [0,1]: 0 at 0, 0.5 at 0.5, 1 at 1, with
     * zero slope at both ends, so the twist starts and stops without a jump.
     */
    static double s5(double x) {
        double t = clamp(x, 0, 1);
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    /**
     * Builds Rz(c)·Ry(b)·Rx(a) from radians; eulerRad inverts it, recovering (a, b, c) while b
     * stays within ±90 degrees.
     */
    public static double[][] matRad(double a, double b, double c) {
        double ca = StrictMath.cos(a), sa = StrictMath.sin(a);
        double cb = StrictMath.cos(b), sb = StrictMath.sin(b);
        double cc = StrictMath.cos(c), sc = StrictMath.sin(c);
        return new double[][]{
            {cc * cb, cc * sb * sa - sc * ca, cc * sb * ca + sc * sa},
            {sc * cb, sc * sb * sa + cc * ca, sc * sb * ca - cc * sa},
            {-sb, cb * sa, cb * ca}
        };
    }

    public static double[][] mat(double[] r) {
        return matRad(r[0] * D2R, r[1] * D2R, r[2] * D2R);
    }

    static double[][] mul(double[][] A, double[][] B) {
        double[][] o = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                o[i][j] = A[i][0] * B[0][j] + A[i][1] * B[1][j] + A[i][2] * B[2][j];
            }
        }
        return o;
    }

    /**
     * Rotation by t degrees about Y, with the same sign convention as the b angle of matRad.
     */
    static double[][] Ry(double t) {
        double c = StrictMath.cos(t * D2R), s = StrictMath.sin(t * D2R);
        return new double[][]{{c, 0, s}, {0, 1, 0}, {-s, 0, c}};
    }

    /**
     * Y comes from R[2][0], clamped to [-1,1] so rounding just outside that range cannot make asin
     * return NaN.
     */
    public static double[] eulerRad(double[][] R) {
        return new double[]{
            StrictMath.atan2(R[2][1], R[2][2]),
            -StrictMath.asin(clamp(R[2][0], -1, 1)),
            StrictMath.atan2(R[1][0], R[0][0])
        };
    }

    public static double[] euler(double[][] R) {
        double[] e = eulerRad(R);
        return new double[]{e[0] * R2D, e[1] * R2D, e[2] * R2D};
    }

    /**
     * Twist window: psi from DE to ATE degrees maps onto 0 to 180 degrees of twist, and SINAL sets
     * its direction.
     */
    public static final class K {

        public static final double DE = 75;

        public static final double ATE = 170;

        public static final double SINAL = -1;
        private K() {}
    }

    /**
     * Swing angle in degrees of the bone's negated local Y axis projected on the XY plane,
     * mirrored by lado so both arms read alike; the identity matrix gives 0. Results at or below
     * -90 are shifted by 360, so the range is (-90, 270].
     */
    public static double psiDe(double[][] R, int lado) {
        double d0 = -R[0][1], d1 = -R[1][1];

        double p = StrictMath.atan2(lado * d0, -d1) * R2D;

        if (p <= -90) {
            p += 360;
        }
        return p;
    }

    /**
     * Worked: psi 75 or below gives 0, psi 122.5 gives -lado·90, psi 170 or above gives -lado·180.
     */
    public static double tau(double psi, int lado) {

        return K.SINAL * lado * 180.0 * s5((psi - K.DE) / (K.ATE - K.DE));
    }

    public static double[] torcer(double[] r, int lado) {
        double[][] R = mat(r);
        double t = tau(psiDe(R, lado), lado);
        // No twist: a copy is returned so the caller never shares the input array.
        if (Math.abs(t) < 1e-9) {
            return r.clone();
        }
        // Right-multiplying by Ry turns about the bone's own Y axis, not the parent's.
        return euler(mul(R, Ry(t)));
    }

    /**
     * Soft cap on psi driven by hy: PSI0 is the base limit, LIVRE the free range of y, GANHO the
     * degrees lost per unit of y, YMAX where y saturates, and SUAVE the blend width for smin.
     */
    public static final class DESVIO {

        public static final double PSI0 = 190;

        public static final double LIVRE = 20;

        public static final double GANHO = 1.65;

        public static final double YMAX = 60;

        public static final double SUAVE = 4;
        private DESVIO() {}
    }

    static double sat(double x) {
        return clamp(x, 0, 1);
    }

    static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }

    /**
     * Polynomial smooth minimum: it equals min(a, b) once they differ by k or more, and dips up to
     * k/4 below it when a equals b.
     */
    static double smin(double a, double b, double k) {
        double h = sat(0.5 + 0.5 * (b - a) / k);
        return lerp(b, a, h) - k * h * (1 - h);
    }

    /**
     * Example: y of 20 or less gives 190, y 40 gives 157, y 60 or more gives 124.
     */
    static double psiMax(double y) {
        return DESVIO.PSI0 - DESVIO.GANHO * Math.max(0, Math.min(DESVIO.YMAX, y) - DESVIO.LIVRE);
    }

    public static double[] acabar(double[] r, int lado, Double hy) {
        double[] q = r.clone();
        if (hy != null) {
            double psi = psiDe(mat(q), lado);
            double pmax = psiMax(lado * hy);
            // Worked: psi 150 with pmax 124 gives h 0 and pe 124, so q[2] drops by lado·26.
            double pe = smin(psi, pmax, DESVIO.SUAVE);
            if (psi - pe > 1e-9) {
                q[2] -= lado * (psi - pe);
            }
        }
        return torcer(q, lado);
    }

    /**
     * Deep-copies the map so the caller's arrays are untouched; null entries stay null, and a null
     * hy becomes 0, which leaves psiMax at 190.
     */
    public static Map<String, double[]> aplicar(Map<String, double[]> pose, Double hy) {
        Map<String, double[]> q = new LinkedHashMap<>();
        for (Map.Entry<String, double[]> e : pose.entrySet()) {
            q.put(e.getKey(), e.getValue() == null ? null : e.getValue().clone());
        }
        String[] ossos = {"right_arm", "left_arm"};
        int[] lados = {1, -1};
        for (int i = 0; i < 2; i++) {
            if (q.get(ossos[i]) != null) {
                q.put(ossos[i], acabar(q.get(ossos[i]), lados[i], hy == null ? 0.0 : hy));
            }
        }
        return q;
    }

    /**
     * Only twists; unlike aplicar, no psi cap is applied here.
     */
    public static double[][] bracos(double[] rDireito, double[] rEsquerdo) {
        return new double[][]{torcer(rDireito, 1), torcer(rEsquerdo, -1)};
    }

    /**
     * k splits the yaw L between before the pitch (less waist and root yaw) and after it. hx, hz,
     * L, wy and ry are radians; yawG and pitchG are degrees. The result is in radians.
     */
    public static double[] cabeca(double hx, double hz, double L, double wy, double ry, double k,
                                  double yawG, double pitchG) {
        double yP = (1 - k) * L - wy - ry;
        double yL = k * L + yawG * D2R;
        double[][] Rz = matRad(0, 0, hz);
        double[][] RyP = matRad(0, yP, 0);
        double[][] Rx = matRad(hx + pitchG * D2R, 0, 0);
        double[][] RyL = matRad(0, yL, 0);
        return eulerRad(mul(mul(mul(Rz, RyP), Rx), RyL));
    }

}
