package com.dragonminez.champions.client.aura.silhueta;

/**
 * Matemática do modo cometa da silhueta: peso do rastro, suavização exponencial e a base
 * ortonormal em torno da direção do cometa usada nos uniformes do shader.
 */
public final class AuraSilhuetaCometa {

    private AuraSilhuetaCometa() {}

    /** Constante de tempo (segundos) da suavização de {@link #suavizar}. */
    public static final float TAU = 0.2f;

    /** Smoothstep entre {@code inicio} e {@code fim}. */
    private static double suave(double inicio, double fim, double valor) {
        // t is clamped to 0..1, and inicio must differ from fim. For example, a value of 0.475
        // between 0.43 and 0.52 gives t = 0.5 and a result of 0.5.
        double t = Math.max(0.0, Math.min(1.0, (valor - inicio) / (fim - inicio)));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Peso do cometa (0..1) a partir do rastro, com transição suave entre 0.43 e 0.52. */
    public static float pesoCometa(float rastro) {
        return (float) suave(0.43, 0.52, rastro);
    }

    /* ==================== Base em torno da direção ==================== */

    /**
     * Aproxima {@code atual} de {@code alvo} com constante de tempo {@link #TAU}. Com {@code dt}
     * não positivo (ou inválido) ou acima de 0.25, salta direto para {@code alvo}.
     */
    public static float suavizar(float atual, float alvo, float dt) {
        // The negated test also catches NaN. A large gap, such as after a stall, jumps instead of
        // easing.
        if (!(dt > 0f) || dt > 0.25f) return alvo;
        // For example, dt = 0.05 with TAU = 0.2 closes 1 - e^-0.25 ≈ 22% of the gap. The rate
        // depends on elapsed time, not on frame count.
        return (float) (atual + (alvo - atual) * (1.0 - Math.exp(-((double) dt) / TAU)));
    }

    /**
     * Projeta a base anterior no plano perpendicular a {@code d} e a normaliza. Se a base não é
     * válida ou a projeção degenera, usa {@code d × (0,1,0)} (ou {@code d × (1,0,0)} quando {@code d}
     * é quase vertical).
     *
     * @param basePrev a base do quadro anterior; recebe o resultado
     * @param valida   se {@code basePrev} pode ser reaproveitada
     * @param d        direção do cometa (unitária)
     * @return {@code basePrev}
     */
    public static float[] transportarBase(float[] basePrev, boolean valida, float[] d) {
        double ex = 0.0;
        double ey = 0.0;
        double ez = 0.0;
        double l = 0.0;
        if (valida) {
            // This removes the component along d, which assumes d is unit length.
            double k = (double) basePrev[0] * d[0] + (double) basePrev[1] * d[1] + (double) basePrev[2] * d[2];
            ex = basePrev[0] - k * d[0];
            ey = basePrev[1] - k * d[1];
            ez = basePrev[2] - k * d[2];
            l = Math.sqrt(ex * ex + ey * ey + ez * ez);
        }
        // A projection shorter than 1e-3 means the old base was nearly parallel to d, so the base
        // is rebuilt.
        if (!valida || l <= 1e-3) {
            // referência: Y do mundo, ou X quando d é quase paralelo a Y
            double rx = Math.abs(d[1]) < 0.9 ? 0.0 : 1.0;
            double ry = Math.abs(d[1]) < 0.9 ? 1.0 : 0.0;
            double rz = 0.0;
            ex = d[1] * rz - d[2] * ry;
            ey = d[2] * rx - d[0] * rz;
            ez = d[0] * ry - d[1] * rx;
            l = Math.sqrt(ex * ex + ey * ey + ez * ez);
            // Only a zero or non-finite d reaches this point. Dividing by 1 then avoids a division
            // by zero.
            if (l <= 0.0) {
                l = 1.0;
            }
        }
        basePrev[0] = (float) (ex / l);
        basePrev[1] = (float) (ey / l);
        basePrev[2] = (float) (ez / l);
        return basePrev;
    }

    /**
     * Preenche os 16 uniformes do cometa em {@code out}:
     * <ul>
     *   <li>{@code [0..1]} — x/y de clip de {@code d} em meia escala, somados à metade de w, vezes
     *       {@code W}/{@code H};</li>
     *   <li>{@code [2]} — w de clip de {@code d}; {@code [3]} — w de clip do {@code centro};</li>
     *   <li>{@code [4..6]} — {@code d} girado por {@code MV} e normalizado; {@code [7]} — peso em 0..1;</li>
     *   <li>{@code [8..10]} — {@code e1} girado; {@code [11]} = 0;</li>
     *   <li>{@code [12..14]} — {@code d × e1} girado; {@code [15]} = 0.</li>
     * </ul>
     *
     * @param PV     matriz projeção × vista (coluna principal)
     * @param MV     matriz model-view (coluna principal), só a parte de rotação é usada
     * @param centro centro do cometa
     * @param d      direção do cometa
     * @param e1     base perpendicular a {@code d}
     * @param peso   peso do cometa
     * @param W      largura da tela
     * @param H      altura da tela
     * @param out    destino (16 posições)
     * @return {@code out}
     */
    public static float[] uniformes(float[] PV, float[] MV, float[] centro, float[] d, float[] e1, float peso,
                                    float W, float H, float[] out) {
        double cd0 = (double) PV[0] * d[0] + (double) PV[4] * d[1] + (double) PV[8] * d[2];
        double cd1 = (double) PV[1] * d[0] + (double) PV[5] * d[1] + (double) PV[9] * d[2];
        double cd3 = (double) PV[3] * d[0] + (double) PV[7] * d[1] + (double) PV[11] * d[2];
        // Only the centre gets PV[15], because it is a point; d is a direction and ignores
        // translation.
        double cc3 = (double) PV[3] * centro[0] + (double) PV[7] * centro[1] + (double) PV[11] * centro[2] + PV[15];
        double e2x = (double) d[1] * e1[2] - (double) d[2] * e1[1];
        double e2y = (double) d[2] * e1[0] - (double) d[0] * e1[2];
        double e2z = (double) d[0] * e1[1] - (double) d[1] * e1[0];
        // For example, cd0 = 0, cd3 = 1 and W = 800 give 400.
        out[0] = (float) ((cd0 * 0.5 + cd3 * 0.5) * W);
        out[1] = (float) ((cd1 * 0.5 + cd3 * 0.5) * H);
        out[2] = (float) cd3;
        out[3] = (float) cc3;
        rot(MV, d[0], d[1], d[2], out, 4);
        out[7] = Math.max(0.0f, Math.min(1.0f, peso));
        rot(MV, e1[0], e1[1], e1[2], out, 8);
        out[11] = 0.0f;
        rot(MV, e2x, e2y, e2z, out, 12);
        out[15] = 0.0f;
        return out;
    }

    /** Gira o vetor pela parte 3x3 de {@code MV}, normaliza e escreve em {@code out[i..i+2]}. */
    private static void rot(float[] MV, double x, double y, double z, float[] out, int i) {
        // The matrix is column-major. Indices 12–14 are skipped, so translation never affects the
        // rotated vector.
        double rx = MV[0] * x + MV[4] * y + MV[8] * z;
        double ry = MV[1] * x + MV[5] * y + MV[9] * z;
        double rz = MV[2] * x + MV[6] * y + MV[10] * z;
        double l = Math.sqrt(rx * rx + ry * ry + rz * rz);
        // A zero vector is written as zero instead of dividing by zero.
        if (l <= 0.0) {
            l = 1.0;
        }
        out[i] = (float) (rx / l);
        out[i + 1] = (float) (ry / l);
        out[i + 2] = (float) (rz / l);
    }

}
