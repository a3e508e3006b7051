package com.dragonminez.champions.client;

/**
 * Núcleo puro de {@link CeuSemBalanco}: inverte a parte 3×3 de uma matriz e tira dela a
 * translação de compensação.
 */
public final class CeuSemBalancoCalc {

    /** Translação máxima aceita; acima dela a compensação cai para zero. */
    public static final double LIMITE = 2.0;

    private CeuSemBalancoCalc() { }

    /**
     * Resolve a compensação a partir das entradas da matriz (como {@code JOML Matrix4f.m**}).
     *
     * @param saida 12 slots: [0..2] a translação, [3..11] a inversa 3×3
     * @return {@code true} com a compensação resolvida; {@code false} para matriz degenerada (saída neutra)
     */
    public static boolean resolver(
            double m00, double m10, double m20, double m30,
            double m01, double m11, double m21, double m31,
            double m02, double m12, double m22, double m32,
            double[] saida) {
        // Cofatores da parte 3×3.
        double y00 = m11 * m22 - m21 * m12, y01 = m21 * m02 - m01 * m22, y02 = m01 * m12 - m11 * m02;
        double y10 = m12 * m20 - m22 * m10, y11 = m22 * m00 - m02 * m20, y12 = m02 * m10 - m12 * m00;
        double y20 = m10 * m21 - m20 * m11, y21 = m20 * m01 - m00 * m21, y22 = m00 * m11 - m10 * m01;
        double det = m00 * y00 + m10 * y01 + m20 * y02;
        // The product of the column absolute sums sets the scale, so the singularity test is
        // relative: det must exceed 1e-9 of it. The 1e-30 floor keeps the threshold above zero.
        // Example: the identity gives det 1 and nm 1.
        double nm = (Math.abs(m00) + Math.abs(m10) + Math.abs(m20))
                * (Math.abs(m01) + Math.abs(m11) + Math.abs(m21))
                * (Math.abs(m02) + Math.abs(m12) + Math.abs(m22));
        if (Double.isNaN(det) || Double.isInfinite(det) || !(Math.abs(det) > 1e-9 * Math.max(1e-30, nm))) {
            return zero(saida);
        }
        double id = 1.0 / det;
        y00 *= id;
        y01 *= id;
        y02 *= id;
        y10 *= id;
        y11 *= id;
        y12 *= id;
        y20 *= id;
        y21 *= id;
        y22 *= id;

        // Translação da inversa.
        double tx = -(y00 * m30 + y10 * m31 + y20 * m32);
        double ty = -(y01 * m30 + y11 * m31 + y21 * m32);
        double tz = -(y02 * m30 + y12 * m31 + y22 * m32);
        // A NaN or infinite component fails this sum check and takes the neutral path.
        if (Double.isNaN(tx + ty + tz) || Double.isInfinite(tx + ty + tz)) return zero(saida);
        // Any axis beyond LIMITE zeroes all three components, but the inverse is kept and the call
        // still returns true. Example: the identity with m30 = 0.5 gives tx = -0.5; with m30 = 3
        // all three become 0.
        if (Math.abs(tx) > LIMITE || Math.abs(ty) > LIMITE || Math.abs(tz) > LIMITE) { tx = 0; ty = 0; tz = 0; }

        // Adding 0.0 turns -0.0 into +0.0.
        saida[0] = tx + 0.0;
        saida[1] = ty + 0.0;
        saida[2] = tz + 0.0;
        saida[3] = y00;
        saida[4] = y01;
        saida[5] = y02;
        saida[6] = y10;
        saida[7] = y11;
        saida[8] = y12;
        saida[9] = y20;
        saida[10] = y21;
        saida[11] = y22;
        return true;
    }

    private static boolean zero(double[] out) {
        out[0] = 0.0;
        out[1] = 0.0;
        out[2] = 0.0;
        // The neutral inverse is the identity with the last diagonal entry set to -1. It always
        // returns false.
        out[3] = 1.0;
        out[4] = 0.0;
        out[5] = 0.0;
        out[6] = 0.0;
        out[7] = 1.0;
        out[8] = 0.0;
        out[9] = 0.0;
        out[10] = 0.0;
        out[11] = -1.0;
        return false;
    }
}
