package com.dragonminez.champions.armas.logica;

/**
 * Matemática do algoritmo.
 */
public final class Mat {
    /** Graus para radianos. */
    public static final double RAD = Math.PI / 180;

    private Mat() {}

    /** Restringe um valor ao intervalo. */
    public static double clamp(double v, double a, double b) {
        // If v is NaN both comparisons are false and NaN is returned unchanged.
        return v < a ? a : v > b ? b : v;
    }

    /** Seno (em radianos). */
    public static double sin(double rad) { return StrictMath.sin(rad); }
    /** Cosseno (em radianos). */
    public static double cos(double rad) { return StrictMath.cos(rad); }
    /** Arco-tangente. */
    public static double atan2(double y, double x) { return StrictMath.atan2(y, x); }
    /** Arredondamento para o inteiro mais próximo (.5 para cima); NaN e infinitos passam direto. */
    public static double round(double x) {
        // Ceiling-based rounding sends halves toward +infinity. 2.5 gives 3, 2.4 gives 2, and -2.5
        // gives -2, not -3.
        if (Double.isNaN(x) || Double.isInfinite(x)) return x;
        double c = Math.ceil(x);
        return c - 0.5 <= x ? c : c - 1.0;
    }
    /** Conversão para inteiro (via long, trunca em direção a zero; NaN vira 0). */
    public static int i32(double x) {
        if (Double.isNaN(x)) return 0;
        // The double-to-long cast saturates, and long-to-int keeps the low 32 bits. So 3e9 becomes
        // -1294967296, and +infinity becomes Long.MAX_VALUE and then -1.
        return (int) (long) x;
    }

    /** Norma do vetor (2-D), com soma compensada. */
    public static double hypot(double a, double b) {
        // An infinite component wins over NaN, so (inf, NaN) gives +infinity and (1, NaN) gives
        // NaN.
        if (Double.isNaN(a) || Double.isNaN(b)) {
            return Double.isInfinite(a) || Double.isInfinite(b) ? Double.POSITIVE_INFINITY : Double.NaN;
        }
        a = Math.abs(a);
        b = Math.abs(b);
        double max = a > b ? a : b;
        if (max == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
        // Returning early avoids 0/0 when scaling by max.
        if (max == 0.0) return 0.0;
        double sum = 0.0, comp = 0.0;
        // Dividing by the largest component keeps every square within [0, 1], so large inputs
        // cannot overflow. For (3, 4): max 4, squares 0.5625 + 1, sqrt 1.25 times 4 gives 5.
        double n = a / max;
        double s = n * n - comp;
        double pre = sum + s;
        comp = pre - sum - s;
        sum = pre;
        n = b / max;
        s = n * n - comp;
        pre = sum + s;
        // The last addition needs no compensation update because nothing is summed after it.
        sum = pre;
        return Math.sqrt(sum) * max;
    }

    /** Norma do vetor (3-D), com soma compensada. */
    public static double hypot(double a, double b, double c) {
        if (Double.isNaN(a) || Double.isNaN(b) || Double.isNaN(c)) {
            return Double.isInfinite(a) || Double.isInfinite(b) || Double.isInfinite(c)
                    ? Double.POSITIVE_INFINITY : Double.NaN;
        }
        a = Math.abs(a);
        b = Math.abs(b);
        c = Math.abs(c);
        double max = a;
        if (b > max) max = b;
        if (c > max) max = c;
        if (max == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
        if (max == 0.0) return 0.0;
        double sum = 0.0, comp = 0.0;
        double n = a / max;
        double s = n * n - comp;
        double pre = sum + s;
        comp = pre - sum - s;
        sum = pre;
        n = b / max;
        s = n * n - comp;
        pre = sum + s;
        comp = pre - sum - s;
        sum = pre;
        n = c / max;
        s = n * n - comp;
        pre = sum + s;
        sum = pre;
        return Math.sqrt(sum) * max;
    }

    /** Diferença angular A − B, normalizada para [−180, 180). */
    public static double difAng(double a, double b) {
        // Java's % keeps the dividend's sign, so d lies in (-360, 360) before the two shifts.
        // difAng(10, 350): -340 becomes 20.
        double d = (a - b) % 360;
        if (d < -180) d += 360;
        if (d >= 180) d -= 360;
        return d;
    }

    /** Yaw (graus) voltado da posição (x,z) para o alvo (tx,tz). */
    public static double yawPara(double x, double z, double tx, double tz) {
        // Yaw 0 faces +z. A target straight along +x gives atan2(-1, 0), which is -90 degrees.
        return atan2(-(tx - x), tz - z) / RAD;
    }

    /** Curva 0 linear, 1 abre depressa, 2 entra e sai. */
    public static double curva(int tipo, double k) {
        // Progress outside [0, 1] is held at the ends, so every curve returns exactly 0 or 1
        // there. At k = 0.5, type 1 gives 0.875 and type 2 gives 0.5.
        k = clamp(k, 0, 1);
        if (tipo == 1) return 1 - (1 - k) * (1 - k) * (1 - k); // ease-out cúbico.
        if (tipo == 2) return k * k * (3 - 2 * k);             // smoothstep.
        return k;
    }

    /**
     * Distância quadrada entre dois segmentos no espaço.
     *
     * @return distância quadrada; parâmetros (s, t) em {@code R[1], R[2]}.
     */
    public static double segSeg(double p0x, double p0y, double p0z, double p1x, double p1y, double p1z, double q0x, double q0y, double q0z, double q1x, double q1y, double q1z, double[] R) {
        double dx = p1x - p0x, dy = p1y - p0y, dz = p1z - p0z;
        double ex = q1x - q0x, ey = q1y - q0y, ez = q1z - q0z;
        double rx = p0x - q0x, ry = p0y - q0y, rz = p0z - q0z;
        double a = dx * dx + dy * dy + dz * dz;
        double e = ex * ex + ey * ey + ez * ez;
        double f = ex * rx + ey * ry + ez * rz;
        double s, t;
        // Squared lengths at or below 1e-9 count as points, so no division by a near-zero length
        // happens.
        if (a <= 1e-9 && e <= 1e-9) {
            s = 0; t = 0;
        } else if (a <= 1e-9) {
            s = 0; t = clamp(f / e, 0, 1);
        } else {
            double c = dx * rx + dy * ry + dz * rz;
            if (e <= 1e-9) {
                t = 0; s = clamp(-c / a, 0, 1);
            } else {
                double b = dx * ex + dy * ey + dz * ez;
                double den = a * e - b * b;
                // A near-zero den means the segments are parallel; s is pinned to 0 and t follows
                // from it.
                s = den > 1e-9 ? clamp((b * f - c * e) / den, 0, 1) : 0;
                t = (b * s + f) / e;
                // When t is clamped to an end, s is recomputed as the closest point to that end.
                if (t < 0) { t = 0; s = clamp(-c / a, 0, 1); }
                else if (t > 1) { t = 1; s = clamp((b - c) / a, 0, 1); }
            }
        }
        double ddx = p0x + dx * s - (q0x + ex * t);
        double ddy = p0y + dy * s - (q0y + ey * t);
        double ddz = p0z + dz * s - (q0z + ez * t);
        // R needs at least 3 slots. R[0] repeats the returned squared distance.
        R[0] = ddx * ddx + ddy * ddy + ddz * ddz;
        R[1] = s; R[2] = t;
        return R[0];
    }

    /** Nome do clipe sem o sufixo {@code _cima}. */
    public static String semCima(String n) {
        // "_cima" is 5 characters long. null and names without the suffix are returned as given.
        return n != null && n.endsWith("_cima") ? n.substring(0, n.length() - 5) : n;
    }
}
