package com.dragonminez.champions.colheita.comum;

/**
 * Matemática pura do golpe na colheita (sem Minecraft), testável isoladamente:
 *  - {@link #ponto Ponto de impacto}: interseção do raio origem→direção com a caixa, limitada ao alcance,
 *    com altura restrita e aproximada da origem no plano.
 *  - {@link #vida4 Peso arredondado}: limitado a [0,1] e arredondado a 4 casas.
 *  - {@link #podeEnviar Limiar de envio}: intervalo mínimo entre golpes.
 *  - {@link #forte Golpe forte} e as curvas de pulso/tremor dos cliques aceitos.
 */
public final class ColheitaAcertoCalc {

    private ColheitaAcertoCalc() {}

    /** Deslocamento planar máximo (em blocos) do ponto em direção à origem. */
    public static final double FOLGA = 0.6;
    /** Intervalo mínimo (ms) entre golpes aceitos. */
    public static final long MIN_MS = 45L;
    /** Duração do pulso, em segundos. */
    public static final double PULSO_S = 0.32;
    /** Alcance máximo do raio até a entrada na caixa. */
    public static final double ALCANCE = 10.0;

    /**
     * Ponto de impacto do raio que parte de ({@code ox,oy,oz}) na direção ({@code dx,dy,dz}) na caixa
     * ({@code min..max}). Sem interseção dentro do alcance, usa a origem limitada à caixa. A altura fica
     * entre 20% e 85% da caixa e o ponto é puxado até {@link #FOLGA} em direção à origem no plano XZ.
     */
    public static double[] ponto(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                 double ox, double oy, double oz, double dx, double dy, double dz) {
        double[] o = null;
        double n = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (n > 1e-9) {
            // Normalizing makes t a distance in blocks, so the range check compares blocks with
            // blocks.
            dx /= n; dy /= n; dz /= n;
            // Entrada do raio, aceita só dentro do alcance
            double t = entrada(minX, minY, minZ, maxX, maxY, maxZ, ox, oy, oz, dx, dy, dz);
            // Hits beyond 10 blocks, misses (-1) and a near-zero direction all fall back to the
            // origin clamped to the box.
            if (t >= 0.0 && t <= 10.0) {
                o = new double[]{ox + dx * t, oy + dy * t, oz + dz * t};
            }
        }
        if (o == null) {
            // Sem interseção no alcance: origem limitada à caixa
            o = new double[]{clamp(ox, minX, maxX), clamp(oy, minY, maxY), clamp(oz, minZ, maxZ)};
        }
        double h = Math.max(0.0, maxY - minY);
        // Applied after either branch, so even a ray that hits the top face lands between 20% and
        // 85% of the height; if maxY is below minY, h is 0 and Y is pinned to minY.
        o[1] = clamp(o[1], minY + 0.20 * h, minY + 0.85 * h);
        double ax = ox - o[0], az = oz - o[2];
        double pl = Math.sqrt(ax * ax + az * az);
        if (pl > 1e-6) {
            // Moves at most FOLGA toward the origin without passing it: pl = 2 gives step 0.3 and
            // moves 0.6 blocks, while pl = 0.4 gives step 1 and lands on the origin's XZ.
            double step = Math.min(FOLGA, pl) / pl;
            o[0] += ax * step;
            o[2] += az * step;
        }
        return o;
    }

    /** Entrada do raio na caixa (slab), projetada em t≥0; -1 se não acerta. */
    static double entrada(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                          double ox, double oy, double oz, double dx, double dy, double dz) {
        double t0 = Double.NEGATIVE_INFINITY, t1 = Double.POSITIVE_INFINITY;
        double[] o = {ox, oy, oz}, d = {dx, dy, dz};
        double[] lo = {minX, minY, minZ}, hi = {maxX, maxY, maxZ};
        for (int i = 0; i < 3; i++) {
            // A ray parallel to this axis can only hit if the origin already lies between the two
            // faces.
            if (Math.abs(d[i]) < 1e-12) {
                if (o[i] < lo[i] || o[i] > hi[i]) return -1.0;
            } else {
                double a = (lo[i] - o[i]) / d[i], b = (hi[i] - o[i]) / d[i];
                if (a > b) { double k = a; a = b; b = k; }
                t0 = Math.max(t0, a);
                t1 = Math.min(t1, b);
                if (t0 > t1) return -1.0;
            }
        }
        // An exit behind the origin means the whole box is behind the ray; an origin inside the
        // box gives t0 < 0, which is returned as 0.
        if (t1 < 0) return -1.0;
        return Math.max(0.0, t0);
    }

    /** Pulso com decaimento quadrático até o prazo (0 fora da janela). */
    public static float pulso(double idadeSeg, double prazoSeg) {
        // The negated comparisons also reject a NaN age or deadline.
        if (!(idadeSeg >= 0) || !(prazoSeg > 0) || idadeSeg >= prazoSeg) return 0f;
        double f = 1.0 - idadeSeg / prazoSeg;
        return (float) (f * f);
    }

    /** Tremor: oscilação senoidal atenuada linearmente até o prazo (0 fora da janela). */
    public static float tremor(double idadeSeg, double prazoSeg) {
        if (!(idadeSeg >= 0) || !(prazoSeg > 0) || idadeSeg >= prazoSeg) return 0f;
        return (float) (Math.sin(idadeSeg / prazoSeg * Math.PI * 2.6) * (1.0 - idadeSeg / prazoSeg));
    }

    /** Peso limitado a 1 e arredondado a 4 casas; negativo ou NaN dá 0. */
    public static double vida4(double peso) {
        if (!(peso >= 0)) return 0.0;
        // For example, 0.123456 becomes 1234.56, rounds to 1235 and returns 0.1235.
        return Math.round(Math.min(1.0, peso) * 10000.0) / 10000.0;
    }

    /** Limiar de envio: primeiro pacote, >= MIN_MS desde o último, ou relógio recuado. */
    public static boolean podeEnviar(long ultimoMs, long agoraMs) {
        // A clock that went backwards allows sending instead of blocking until it catches up.
        return ultimoMs <= 0 || agoraMs - ultimoMs >= MIN_MS || agoraMs < ultimoMs;
    }

    /** Golpe "forte": ≥90% do peso. */
    public static boolean forte(double peso) {
        return peso >= 0.90;
    }

    static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }
}
