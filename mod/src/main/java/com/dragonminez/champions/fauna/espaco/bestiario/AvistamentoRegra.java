package com.dragonminez.champions.fauna.espaco.bestiario;

/**
 * Matemática pura do portão de avistamento: distância do OLHO até a caixa,
 * ângulo até o CENTRO da caixa contra meio-FOV+margem, e linha livre com os
 * cantos da caixa como contingência. Quem usa é o {@link FaunaAvistamento}.
 */
public final class AvistamentoRegra {

    private AvistamentoRegra() {}

    /** Oclusão injetável: {@code true} = trajetória livre. */
    @FunctionalInterface
    public interface Oclusao {
        boolean livre(double ax, double ay, double az, double bx, double by, double bz);
    }

    /** Distância do ponto à caixa (0 = dentro); cada eixo contribui o quanto
     *  fica fora da faixa {@code [min, max]}. */
    public static double distanciaCaixa(double x, double y, double z, double[] c) {
        // The box layout is {minX, minY, minZ, maxX, maxY, maxZ}. Example: x=12 against 0..10
        // gives dx=2, and any x inside the range gives 0.
        double dx = Math.max(Math.max(c[0] - x, 0), x - c[3]);
        double dy = Math.max(Math.max(c[1] - y, 0), y - c[4]);
        double dz = Math.max(Math.max(c[2] - z, 0), z - c[5]);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Ângulo (graus) entre a mirada {@code (lx,ly,lz)} — vetor NÃO normalizado —
     *  e o centro da caixa visto do olho. */
    public static double anguloGraus(double ex, double ey, double ez,
                                     double lx, double ly, double lz, double[] c) {
        double cx = (c[0] + c[3]) / 2 - ex;
        double cy = (c[1] + c[4]) / 2 - ey;
        double cz = (c[2] + c[5]) / 2 - ez;
        double nl = Math.sqrt(lx * lx + ly * ly + lz * lz);
        double nc = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // A centre at the eye counts as 0 degrees, so it always passes the field test.
        if (nc < 1.0e-6) return 0.0;            // centro encostado no olho
        // A zero look vector gives 180 degrees, which fails unless fov/2 plus the margin reaches
        // 180.
        if (nl < 1.0e-9) return 180.0;          // olhar nulo
        double cos = (lx * cx + ly * cy + lz * cz) / (nl * nc);
        // Rounding can push the cosine just outside [-1, 1], where acos returns NaN. The clamp
        // prevents that.
        return Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
    }

    public static boolean noCampo(double angulo, double fovGraus, double margemGraus) {
        // The defaults give 90/2 + 10 = 55 degrees on either side of the look direction.
        return angulo <= fovGraus / 2 + margemGraus;
    }

    /** Linha de visão: a trajetória até o centro livre, OU até algum canto
     *  (encolhido {@code metade} para dentro). */
    public static boolean linhaLivre(double ex, double ey, double ez, double[] c, Oclusao o) {
        // The centre ray is tried first, and corners are traced only when it is blocked. That
        // makes at most nine rays per check.
        if (o.livre(ex, ey, ez, (c[0] + c[3]) / 2, (c[1] + c[4]) / 2, (c[2] + c[5]) / 2)) return true;
        double metade = 0.1;                    // centro + 8 cantos
        // Each corner moves 0.1 inward but is capped at the opposite face, so on a box thinner
        // than 0.2 the samples stay within the box.
        double[] xs = {Math.min(c[0] + metade, c[3]), Math.max(c[3] - metade, c[0])};
        double[] ys = {Math.min(c[1] + metade, c[4]), Math.max(c[4] - metade, c[1])};
        double[] zs = {Math.min(c[2] + metade, c[5]), Math.max(c[5] - metade, c[2])};
        for (double x : xs) for (double y : ys) for (double z : zs)
            if (o.livre(ex, ey, ez, x, y, z)) return true;
        return false;
    }

    /** O portão inteiro de um candidato: no raio (da CAIXA, não do centro)
     *  E no campo E com linha livre. {@code caixa} null = invisível. */
    public static boolean visivel(double ex, double ey, double ez,
                                  double lx, double ly, double lz, double[] caixa,
                                  double raio, double fovGraus, double margemGraus, Oclusao o) {
        if (caixa == null) return false;
        // Distance is measured to the nearest face, so large bodies pass from farther away than
        // their centre alone would allow.
        if (distanciaCaixa(ex, ey, ez, caixa) > raio) return false;
        if (!noCampo(anguloGraus(ex, ey, ez, lx, ly, lz, caixa), fovGraus, margemGraus)) return false;
        return linhaLivre(ex, ey, ez, caixa, o);
    }

    /**
     * Mini-histerese: {@code ticksMinimos} de visão CONTÍNUA confirmam, UMA falha
     * zera. Instância por (jogador, chave).
     */
    public static final class Contador {
        private int ticks;

        public int ticks() { return ticks; }

        /** @return true quando a chave deve confirmar. */
        public boolean passo(boolean visivel, int ticksPassados, int ticksMinimos) {
            if (!visivel) {
                ticks = 0;
                return false;
            }
            // A negative ticksPassados adds nothing, and a ticksMinimos below 1 counts as 1. The
            // count is not reset on success, so the caller discards the counter after confirming.
            ticks += Math.max(0, ticksPassados);
            return ticks >= Math.max(1, ticksMinimos);
        }
    }
}
