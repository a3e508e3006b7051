/*
 * Static math helpers for client-side animation: exponential smoothing, easing, angle wrapping,
 * rotations and procedural pose offsets. Rotations travel as plain double arrays: nine-element
 * row-major matrices and four-element quaternions ordered w, x, y, z. matriz, matrizDe and quat
 * convert between them, mul and t compose and invert matrices, and euler turns a matrix back into
 * X, Y, Z degrees. Where a reference is given, the angles are picked near it so a tracked angle
 * does not jump by a whole turn. The class keeps no state, and methods that take an out array
 * write into the caller's storage.
 */
package com.dragonminez.champions.armas.cliente;

public final class ArmasPorteConta {
    private ArmasPorteConta() {
    }

    /**
     * Frame-rate independent smoothing factor. When dt equals tau it gives 1 - e^-1, about 0.632.
     * A tau at or below 1e-6 gives 1, so a follower snaps straight to its target.
     */
    public static double alfa(double dt, double tau) {
        return tau <= 1.0E-6 ? 1.0 : 1.0 - Math.exp(-dt / tau);
    }

    public static double seguir(double atual, double alvo, double dt, double tauSobe, double tauDesce) {
        // The rise constant is used only when the target is above the current value. Falling or
        // equal values use tauDesce. Example: atual 0, alvo 10, dt equal to tauSobe gives about
        // 6.32.
        return atual + (alvo - atual) * alfa(dt, alvo > atual ? tauSobe : tauDesce);
    }

    public static double clamp(double v, double a, double b) {
        return v < a ? a : v > b ? b : v;
    }

    /**
     * Smoothstep easing from 0 at a to 1 at b. When b is not above a, this becomes a hard step at
     * b. Example: a 0, b 1, x 0.5 gives 0.5.
     */
    public static double suave(double a, double b, double x) {
        if (b <= a) {
            return x >= b ? 1.0 : 0.0;
        }
        double t = clamp((x - a) / (b - a), 0.0, 1.0);
        return t * t * (3.0 - 2.0 * t);
    }

    public static double lerp(double a, double b, double u) {
        return a + (b - a) * u;
    }

    /**
     * Signed difference a - b, wrapped into (-180, 180]. Java's % keeps the dividend's sign, so d
     * starts in (-360, 360) and needs both corrections. Example: a 10, b 350 gives -340, which
     * becomes 20.
     */
    public static double difAng(double a, double b) {
        double d = (a - b) % 360.0;
        if (d > 180.0) d -= 360.0;
        if (d <= -180.0) d += 360.0;
        return d;
    }

    /**
     * Scales the base rate f0 by (v/v0)^0.62, with the factor held between 0.55 and 2.10. A
     * negative v counts as 0, so it gets the 0.55 floor. Example: v = 2*v0 gives about 1.537*f0.
     */
    public static double cadencia(double v, double v0, double f0) {
        if (v0 <= 0.0 || f0 <= 0.0) return 0.0;
        double k = Math.pow(Math.max(0.0, v) / v0, 0.62);
        return f0 * clamp(k, 0.55, 2.10);
    }

    /**
     * Splits the unit direction of (vF, vD) into four weights in out[0..3], which needs at least
     * four slots. The squared cosine goes to slot 0 or 1 by the sign of vF, and the squared sine
     * goes to slot 3 or 2 by the sign of vD, so the weights sum to 1. Example: (3, -4) gives
     * out[0] 0.36 and out[2] 0.64.
     */
    public static void direcoes(double vF, double vD, double[] out) {
        double n = Math.hypot(vF, vD);
        out[3] = out[2] = out[1] = out[0] = 0.0;
        // With no measurable motion, all the weight goes to slot 0, so the weights still sum to 1.
        if (n < 1.0E-6) {
            out[0] = 1.0;
            return;
        }
        double c = vF / n, s = vD / n;
        if (c >= 0) out[0] = c * c; else out[1] = c * c;
        if (s >= 0) out[3] = s * s; else out[2] = s * s;
    }

    /**
     * Rotates the world delta (dx, dz) by the yaw in degrees. At yaw 0, out[0] is dz and out[1] is
     * -dx.
     */
    public static void local(double dx, double dz, double yawGraus, double[] out) {
        double y = Math.toRadians(yawGraus);
        out[0] = -dx * Math.sin(y) + dz * Math.cos(y);
        out[1] = -dx * Math.cos(y) - dz * Math.sin(y);
    }

    /**
     * Builds Rz(z)*Ry(y)*Rx(x) from degrees. This is the same rotation qEuler produces, and euler
     * inverts it.
     */
    public static double[] matriz(double x, double y, double z) {
        double a = Math.toRadians(x), b = Math.toRadians(y), c = Math.toRadians(z);
        double ca = Math.cos(a), sa = Math.sin(a), cb = Math.cos(b), sb = Math.sin(b), cc = Math.cos(c), sc = Math.sin(c);
        return new double[]{
                cc * cb, cc * sb * sa - sc * ca, cc * sb * ca + sc * sa,
                sc * cb, sc * sb * sa + cc * ca, sc * sb * ca - cc * sa,
                -sb, cb * sa, cb * ca
        };
    }

    /**
     * Row-major 3x3 product, A*B. Applied to a vector, B acts first.
     */
    public static double[] mul(double[] A, double[] B) {
        double[] O = new double[9];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
            O[i * 3 + j] = A[i * 3] * B[j] + A[i * 3 + 1] * B[3 + j] + A[i * 3 + 2] * B[6 + j];
        return O;
    }

    /**
     * Transpose, which is the inverse for a pure rotation matrix.
     */
    public static double[] t(double[] A) {
        return new double[]{A[0], A[3], A[6], A[1], A[4], A[7], A[2], A[5], A[8]};
    }

    /**
     * R[6] holds -sin(y). The general case has two angle triples for the same rotation: (x, y, z)
     * and (x+180, 180-y, z+180). Without ref, the first is returned in principal ranges. With ref,
     * both are shifted near ref and the one with the smaller summed distance wins, with ties going
     * to the first.
     */
    public static void euler(double[] R, double[] ref, double[] out) {
        double s6 = clamp(R[6], -1.0, 1.0);
        // Gimbal lock: pitch at +/-90, keep X from the reference and solve Z
        if (Math.abs(s6) > 0.9999999999) {
            double yg = s6 < 0 ? 90 : -90;
            double xg = ref == null ? 0.0 : ref[0];
            double zg = s6 < 0 ? (xg - Math.toDegrees(Math.atan2(R[1], R[4]))) : (Math.toDegrees(Math.atan2(-R[1], R[4])) - xg);
            out[0] = xg;
            out[1] = ref == null ? yg : perto(yg, ref[1]);
            out[2] = ref == null ? zg : perto(zg, ref[2]);
            return;
        }
        double y = -Math.toDegrees(Math.asin(clamp(R[6], -1.0, 1.0))), x = Math.toDegrees(Math.atan2(R[7], R[8])), z = Math.toDegrees(Math.atan2(R[3], R[0]));
        double x2 = x + 180.0, y2 = 180.0 - y, z2 = z + 180.0;
        if (ref == null) {
            out[0] = x;
            out[1] = y;
            out[2] = z;
            return;
        }
        double ax = perto(x, ref[0]), ay = perto(y, ref[1]), az = perto(z, ref[2]);
        double bx = perto(x2, ref[0]), by = perto(y2, ref[1]), bz = perto(z2, ref[2]);
        double da = Math.abs(ax - ref[0]) + Math.abs(ay - ref[1]) + Math.abs(az - ref[2]);
        double db = Math.abs(bx - ref[0]) + Math.abs(by - ref[1]) + Math.abs(bz - ref[2]);
        if (da <= db) {
            out[0] = ax;
            out[1] = ay;
            out[2] = az;
        } else {
            out[0] = bx;
            out[1] = by;
            out[2] = bz;
        }
    }

    // Shifts v by whole turns so it lies closest to ref
    private static double perto(double v, double ref) {
        // Example: v 10 and ref 725 give round(1.986) = 2, so the result is 730.
        return v + 360L * Math.round((ref - v) / 360.0);
    }

    /**
     * Matrix to quaternion. The trace branch is used when the trace is positive. Otherwise the
     * branch for the largest diagonal entry is used, which keeps s well above zero before
     * dividing. The sign of the result depends on the branch, since q and -q are the same
     * rotation.
     */
    public static double[] quat(double[] R) {
        double w, x, y, z, tr = R[0] + R[4] + R[8];
        if (tr > 0) {
            double s = Math.sqrt(tr + 1.0) * 2;
            w = 0.25 * s;
            x = (R[7] - R[5]) / s;
            y = (R[2] - R[6]) / s;
            z = (R[3] - R[1]) / s;
        } else if (R[0] > R[4] && R[0] > R[8]) {
            double s = Math.sqrt(1.0 + R[0] - R[4] - R[8]) * 2;
            w = (R[7] - R[5]) / s;
            x = 0.25 * s;
            y = (R[1] + R[3]) / s;
            z = (R[2] + R[6]) / s;
        } else if (R[4] > R[8]) {
            double s = Math.sqrt(1.0 + R[4] - R[0] - R[8]) * 2;
            w = (R[2] - R[6]) / s;
            x = (R[1] + R[3]) / s;
            y = 0.25 * s;
            z = (R[5] + R[7]) / s;
        } else {
            double s = Math.sqrt(1.0 + R[8] - R[0] - R[4]) * 2;
            w = (R[3] - R[1]) / s;
            x = (R[2] + R[6]) / s;
            y = (R[5] + R[7]) / s;
            z = 0.25 * s;
        }
        return new double[]{w, x, y, z};
    }

    /**
     * Expects a unit quaternion. Any other length also scales and skews the matrix.
     */
    public static double[] matrizDe(double[] q) {
        double w = q[0], x = q[1], y = q[2], z = q[3];
        return new double[]{
                1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
                2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
                2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)
        };
    }

    /**
     * Interpolates two rotation matrices through their quaternions. Negating b when the dot
     * product is negative takes the shorter rotation. Above 0.9995, plain lerp avoids dividing by
     * a tiny sin(th), and the normalisation below repairs its length.
     */
    public static double[] slerp(double[] A, double[] B, double u) {
        if (u <= 0) return A.clone();
        if (u >= 1) return B.clone();
        double[] a = quat(A), b = quat(B);
        double d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        if (d < 0) {
            d = -d;
            for (int i = 0; i < 4; i++) b[i] = -b[i];
        }
        double[] q = new double[4];
        if (d > 0.9995) {
            for (int i = 0; i < 4; i++) q[i] = a[i] + (b[i] - a[i]) * u;
        } else {
            double th = Math.acos(clamp(d, -1.0, 1.0)), s = Math.sin(th);
            double ka = Math.sin((1 - u) * th) / s, kb = Math.sin(u * th) / s;
            for (int i = 0; i < 4; i++) q[i] = a[i] * ka + b[i] * kb;
        }
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        for (int i = 0; i < 4; i++) q[i] /= n;
        return matrizDe(q);
    }

    public static void cinturaPara(double[] raiz, double[] peito, double[] ref, double[] out) {
        // Expresses the peito matrix in the frame of the raiz Euler angles, as
        // transpose(raiz)*peito, then reads it as angles near ref.
        euler(mul(t(matriz(raiz[0], raiz[1], raiz[2])), peito), ref, out);
    }

    /**
     * Composes qz*qy*qx from half-angles, matching matriz(x, y, z). It writes four values starting
     * at out[o], so several quaternions can be packed into one array.
     */
    public static void qEuler(double x, double y, double z, double[] out, int o) {
        double hx = Math.toRadians(x) / 2, hy = Math.toRadians(y) / 2, hz = Math.toRadians(z) / 2;
        double cx = Math.cos(hx), sx = Math.sin(hx), cy = Math.cos(hy), sy = Math.sin(hy), cz = Math.cos(hz), sz = Math.sin(hz);
        double aw = cz * cy, ax = -sz * sy, ay = cz * sy, az = sz * cy;
        out[o] = aw * cx - ax * sx;
        out[o + 1] = aw * sx + ax * cx;
        out[o + 2] = ay * cx + az * sx;
        out[o + 3] = az * cx - ay * sx;
    }

    public static double[] qEuler(double x, double y, double z) {
        double[] q = new double[4];
        qEuler(x, y, z, q, 0);
        return q;
    }

    /**
     * Hamilton product. As with mul, b's rotation applies first.
     */
    public static double[] qmul(double[] a, double[] b) {
        return new double[]{
                a[0] * b[0] - a[1] * b[1] - a[2] * b[2] - a[3] * b[3],
                a[0] * b[1] + a[1] * b[0] + a[2] * b[3] - a[3] * b[2],
                a[0] * b[2] - a[1] * b[3] + a[2] * b[0] + a[3] * b[1],
                a[0] * b[3] + a[1] * b[2] - a[2] * b[1] + a[3] * b[0]
        };
    }

    /**
     * The inverse only for unit quaternions.
     */
    public static double[] qconj(double[] q) {
        return new double[]{q[0], -q[1], -q[2], -q[3]};
    }

    public static double[] qnorm(double[] q) {
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        // A near-zero length cannot be normalised, so identity is returned instead.
        if (n < 1.0E-12) return new double[]{1, 0, 0, 0};
        return new double[]{q[0] / n, q[1] / n, q[2] / n, q[3] / n};
    }

    /**
     * Shortest-path slerp between quaternions. When the dot product is negative, s negates b's
     * contribution instead of copying b.
     */
    public static double[] qslerp(double[] a, double[] b, double u) {
        if (u <= 0) return a.clone();
        if (u >= 1) return b.clone();
        double d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        double s = 1.0;
        if (d < 0) {
            d = -d;
            s = -1.0;
        }
        double[] q = new double[4];
        if (d > 0.9995) {
            for (int i = 0; i < 4; i++) q[i] = a[i] + (s * b[i] - a[i]) * u;
            return qnorm(q);
        }
        double th = Math.acos(clamp(d, -1.0, 1.0)), sn = Math.sin(th);
        double ka = Math.sin((1 - u) * th) / sn;
        double kb = Math.sin(u * th) / sn * s;
        for (int i = 0; i < 4; i++) q[i] = a[i] * ka + b[i] * kb;
        return qnorm(q);
    }

    /**
     * Unlike qslerp, this does not flip b on a negative dot product. It follows the 4D arc between
     * a and b as given, which can be the longer rotation.
     */
    public static double[] qslerpArco(double[] a, double[] b, double u) {
        if (u <= 0) return a.clone();
        if (u >= 1) return b.clone();
        double d = clamp(a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3], -1.0, 1.0);
        double[] q = new double[4];
        if (Math.abs(d) > 0.9995) {
            for (int i = 0; i < 4; i++) q[i] = a[i] + (b[i] - a[i]) * u;
            return qnorm(q);
        }
        double th = Math.acos(d), sn = Math.sin(th);
        double ka = Math.sin((1 - u) * th) / sn;
        double kb = Math.sin(u * th) / sn;
        for (int i = 0; i < 4; i++) q[i] = a[i] * ka + b[i] * kb;
        return qnorm(q);
    }

    public static void qEulerDe(double[] q, double[] ref, double[] out) {
        euler(matrizDe(q), ref, out);
    }

    public static double[] qrot(double[] q, double[] v) {
        double[] R = matrizDe(q);
        return new double[]{
                R[0] * v[0] + R[1] * v[1] + R[2] * v[2],
                R[3] * v[0] + R[4] * v[1] + R[5] * v[2],
                R[6] * v[0] + R[7] * v[1] + R[8] * v[2]
        };
    }

    /**
     * Shortest-arc rotation taking direction a onto b, with both taken as unit vectors. Example: a
     * (1,0,0) and b (0,1,0) give (1,0,0,1)/sqrt2, which is 90 degrees about z.
     */
    public static double[] qEntre(double[] a, double[] b) {
        double d = a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
        // For nearly opposite vectors, the cross product vanishes. A half turn is used instead,
        // about an axis perpendicular to a, built from x, or from y when a lies close to x.
        if (d < -0.999999) {
            double[] ax = Math.abs(a[0]) < 0.9 ? new double[]{1, 0, 0} : new double[]{0, 1, 0};
            double cx = a[1] * ax[2] - a[2] * ax[1];
            double cy = a[2] * ax[0] - a[0] * ax[2];
            double cz = a[0] * ax[1] - a[1] * ax[0];
            double n = Math.sqrt(cx * cx + cy * cy + cz * cz);
            return new double[]{0, cx / n, cy / n, cz / n};
        }
        return qnorm(new double[]{
                1 + d,
                a[1] * b[2] - a[2] * b[1],
                a[2] * b[0] - a[0] * b[2],
                a[0] * b[1] - a[1] * b[0]
        });
    }

    /**
     * Adds to d rather than setting it, so repeated calls stack. d needs rows 1 to 4 with at least
     * five columns each. s is a raised cosine, so r is 0 at phase 0 and a at phase 0.5.
     */
    public static void respirar(double fase, double a, double[][] d) {
        if (a <= 0) return;
        double s = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * fase), r = Math.pow(s, 0.85) * a;
        d[1][0] += 1.6 * r;
        d[1][4] += 0.18 * r;
        d[3][4] += 0.32 * r;
        d[4][4] += 0.32 * r;
        d[3][2] += 1.1 * r;
        d[4][2] -= 1.1 * r;
        d[2][0] -= 1.2 * r;
    }

    /**
     * Also additive, and it needs rows 0, 5 and 6. s completes one cycle per phase unit, and c
     * completes two cycles with a 0.7 rad offset. Rows 5 and 6 get the opposite of the roll added
     * to row 0. Example: at phase 0.25, rola is 0.9*a and d[0][4] drops by 0.08*a.
     */
    public static void peso(double fase, double a, double[][] d) {
        if (a <= 0) return;
        double s = Math.sin(2.0 * Math.PI * fase), c = Math.sin(4.0 * Math.PI * fase + 0.7);
        double rola = 0.9 * s * a, desliza = 0.32 * s * a;
        d[0][2] += rola;
        d[0][3] += desliza;
        d[0][1] += 0.8 * c * a;
        d[0][4] += -0.08 * Math.abs(s) * a;
        d[5][2] -= rola;
        d[6][2] -= rola;
    }
}
