package com.dragonminez.champions.bosses.coro;

/**
 * Teste de setor: se um ponto relativo ao coro cai dentro de um setor horizontal.
 */
public final class CoroVitral {

    private CoroVitral() {}

    /**
     * Diz se (dx, dz) está dentro do raio e do setor centrado em eixoGraus, com a
     * abertura dada em graus.
     */
    public static boolean dentro(double dx, double dz, double eixoGraus,
                                 double abertura, double raio) {
        double distQuad = dx * dx + dz * dz;
        if (distQuad > raio * raio) {
            return false;
        }
        // Within 0.001 of the center the angle is undefined, so the point counts as inside.
        if (distQuad < 1.0e-6) {
            return true; // no centro, conta como dentro
        }
        double angulo = Math.toDegrees(Math.atan2(dz, dx));
        // Java's % keeps the sign, so +540 keeps the value positive before shifting it into
        // 0..180. An angle of 170 against an axis of -170 gives 20.
        double dif = Math.abs(((angulo - eixoGraus) % 360.0 + 540.0) % 360.0 - 180.0);
        // abertura is the full width of the sector: 90 allows ±45° from the axis.
        return dif <= abertura * 0.5;
    }
}
