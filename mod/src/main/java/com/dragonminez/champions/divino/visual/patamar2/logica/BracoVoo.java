package com.dragonminez.champions.divino.visual.patamar2.logica;

/**
 * Trajeto de um voo entre uma origem e um destino pela fração ``[0..1]``: parado na origem, segue até o
 * destino, dá uma volta em arco em torno dele e retorna à origem. Função pura, sem alocação.
 */
public final class BracoVoo {

    /** Fração em que sai da origem. */
    public static final float SAI = 0.13333334F;
    /** Fração em que chega ao destino. */
    public static final float BATE = 0.26666668F;
    /** Fração em que começa o retorno à origem. */
    public static final float COSTAS = 0.73333335F;

    private BracoVoo() {}

    /** Índices do deslocamento desde a origem no vetor de saída. */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    /** Índices da direção unitária do movimento. */
    public static final int DX = 3;
    public static final int DY = 4;
    public static final int DZ = 5;
    /** Índice do giro, que cresce a partir da chegada ao destino. */
    public static final int GIRO = 6;
    /** Índice da intensidade do jato. */
    public static final int JATO = 7;
    /** Tamanho do vetor de saída. */
    public static final int N = 8;

    /**
     * Calcula o ponto do trajeto na fração ``atendimento``.
     *
     * @param atendimento a fração, limitada a ``[0..1]``; valores não finitos contam como 0
     * @param devolvido recebe a posição absoluta do ponto
     * @param res recebe deslocamento desde a origem, direção, giro e jato; é devolvido
     */
    public static float[] em(float atendimento, double ax, double ay, double az,
                             double bx, double by, double bz, double[] devolvido, float[] res) {
        // Fractions are SAI = 2/15, BATE = 4/15 and COSTAS = 11/15, from the constants.
        float t = Math.max(0F, Math.min(1F, Float.isFinite(atendimento) ? atendimento : 0F));
        ponto(t, ax, ay, az, bx, by, bz, devolvido);
        double x0 = devolvido[0], y0 = devolvido[1], z0 = devolvido[2];
        // The direction comes from a forward difference over a step of 0.012.
        float d = 0.012F;
        ponto(Math.min(1F, t + d), ax, ay, az, bx, by, bz, devolvido);
        double dx = devolvido[0] - x0, dy = devolvido[1] - y0, dz = devolvido[2] - z0;
        // Near 1 the forward sample is clamped to the same point, so a backward difference is
        // taken instead.
        if (t + d > 1F) {
            // no fim a direção vem do ponto anterior
            ponto(1F - d, ax, ay, az, bx, by, bz, devolvido);
            dx = x0 - devolvido[0];
            dy = y0 - devolvido[1];
            dz = z0 - devolvido[2];
        }
        double tam = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // This also covers the wait at the origin (t <= SAI), where both samples are equal.
        if (tam < 1.0E-6) {
            // parado: usa a direção da origem ao destino, ou +Z se coincidem
            dx = bx - ax;
            dy = by - ay;
            dz = bz - az;
            tam = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (tam < 1.0E-6) {
                dx = 0;
                dy = 0;
                dz = 1;
                tam = 1;
            }
        }
        // The samples overwrote devolvido, so the position at t is put back.
        devolvido[0] = x0;
        devolvido[1] = y0;
        devolvido[2] = z0;
        res[3] = (float) (dx / tam);
        res[4] = (float) (dy / tam);
        res[5] = (float) (dz / tam);
        // The (t - BATE) * 34 factor is 0 on arrival and reaches about 24.9 at t = 1, scaled by
        // suave.
        res[GIRO] = TrocaTempo.suave(0.26666668F, 0.36666667F, t) * (t - 0.26666668F) * 34F;
        // Before SAI the jet ramps up through suave. After that it stays at 1 minus 0.45 times
        // suave over 0.86..1.
        res[JATO] = t < 0.13333334F ? TrocaTempo.suave(0.046666667F, 0.13333334F, t) : 1F - 0.45F * TrocaTempo.suave(0.86F, 1F, t);
        res[X] = (float) (x0 - ax);
        res[Y] = (float) (y0 - ay);
        res[Z] = (float) (z0 - az);
        return res;
    }

    private static void ponto(float t, double ax, double ay, double az, double bx, double by, double bz, double[] devolvido) {
        double dx = bx - ax;
        double z0 = bz - az;
        // The heading uses only x and z, so height is ignored. Points that coincide horizontally
        // fall back to +Z.
        double tam = Math.sqrt(dx * dx + z0 * z0);
        if (tam < 1.0E-4) {
            dx = 0;
            z0 = 1;
            tam = 1D;
        }
        double ux = dx / tam, uz = z0 / tam;
        // (lx, lz) is the horizontal perpendicular of the heading.
        double lx = -uz, lz = ux;
        if (t <= SAI) {
            devolvido[0] = ax;
            devolvido[1] = ay;
            devolvido[2] = az;
        } else if (t <= BATE) {
            // ida da origem ao destino, com arranque acelerado
            float s = (t - SAI) / (BATE - SAI);
            // e runs from 0 to 1, with slope 1.35 at the start and 0.65 at the end. For example, s
            // = 0.5 gives 0.5875.
            float e = s * (2F - s) * 0.35F + s * 0.65F;
            devolvido[0] = ax + (bx - ax) * e;
            devolvido[1] = ay + (by - ay) * e;
            devolvido[2] = az + (bz - az) * e;
        } else if (t <= COSTAS) {
            // volta em arco em torno do destino, subindo e descendo
            float b = (t - BATE) / (COSTAS - BATE);
            // At b = 0 and b = 1 every sine term is 0, so the arc starts and ends on the
            // destination, matching the outbound and return legs.
            double ang = 2D * Math.PI * b;
            double larg = 1.9D * Math.sin(Math.PI * b);
            // b * 1.02 reaches 1 near b = 0.98, so the height has already fallen to 0 there.
            double alt = 2.6D * Math.sin(Math.PI * Math.min(1D, b * 1.02D));
            double desenho = Math.sin(ang) * larg * 0.9D;
            devolvido[0] = bx + ux * alt + lx * desenho;
            devolvido[1] = by + 0.75D * Math.sin(Math.PI * b) * Math.sin(Math.PI * b);
            devolvido[2] = bz + uz * alt + lz * desenho;
        } else {
            // retorno suavizado à origem, com um pequeno salto
            float c = (t - COSTAS) / (1F - COSTAS);
            // Smoothstep 3c² - 2c³: c = 0.5 gives 0.5, with zero slope at both ends.
            float e = c * c * (3F - 2F * c);
            devolvido[0] = bx + (ax - bx) * e;
            // The hop peaks at 0.22 when e = 0.5 and is 0 at both ends.
            devolvido[1] = by + (ay - by) * e + 0.22D * Math.sin(Math.PI * e);
            devolvido[2] = bz + (az - bz) * e;
        }
    }
}
