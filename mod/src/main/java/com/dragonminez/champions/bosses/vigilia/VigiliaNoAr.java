package com.dragonminez.champions.bosses.vigilia;

/**
 * Variantes dos golpes e da visão para quando a luta vai ao ar ({@code noAr}):
 * a altura atingida sobe até o topo e o farol ganha um cone extra.
 */
public final class VigiliaNoAr {

    private VigiliaNoAr() {}

    // ---------------------------------------------------------------- o topo

    /**
     * A altura do topo: {@code noArTeto} acima da base, mas nunca menos que 4 acima do alvo.
     */
    public static double topo(VigiliaAjustes a, double base, double alvoY) {
        // For example, base 64, noArTeto 20 and alvoY 90 give max(84, 94) = 94.
        return Math.max(base + a.noArTeto, alvoY + 4.0);
    }

    // ----------------------------------------------------- o arsenal no topo

    /** A lâmina alcança até o topo quando no ar. */
    public static VigiliaGolpes.Lamina lamina(VigiliaAjustes a, String id, long inicioMs, double[][] linhas,
                                              double oy, double base, double alvoY) {
        if (!a.noAr) {
            return VigiliaGolpes.lamina(id, inicioMs, linhas, a);
        }
        // The blade height is measured from its origin, so the top minus oy is passed. The result
        // can never fall below laminaAltura.
        return VigiliaGolpes.lamina(id, inicioMs, linhas, a, topo(a, base, alvoY) - oy);
    }

    /** As lágrimas pegam até o topo quando no ar. */
    public static VigiliaGolpes.Lagrimas lagrimas(VigiliaAjustes a, long inicioMs, double[][] pts,
                                                  double base, double alvoY) {
        if (!a.noAr) {
            return VigiliaGolpes.lagrimas(inicioMs, pts, a);
        }
        // Here topo is an absolute height. It is compared directly against the player's y, not
        // measured from the mark.
        return VigiliaGolpes.lagrimas(inicioMs, pts, a, topo(a, base, alvoY));
    }

    /** A varredura tem pelo menos {@code noArTeto} de altura quando no ar. */
    public static VigiliaGolpes.Varredura varredura(VigiliaAjustes a, long inicioMs, boolean daDireita,
                                                    double x, double oy, double zCentro) {
        if (!a.noAr) {
            return VigiliaGolpes.varredura(inicioMs, daDireita, x, oy, zCentro, a);
        }
        // In the air noArTeto acts as a floor on the height; a larger varreduraAltura is kept.
        return VigiliaGolpes.varredura(inicioMs, daDireita, x, oy, zCentro, a, a.noArTeto);
    }

    // ---------------------------------------------------- o farol sobe junto

    /**
     * O farol enxerga o jogador? Vale o facho normal e, no ar, também o cone
     * {@code noArCone}/{@code noArAlcance}.
     */
    public static boolean veFarol(VigiliaAjustes a, VigiliaOlhar.Farol f, double ox, double oy, double oz,
                                  double fdx, double fdy, double fdz, double apoio, double px, double py, double pz) {
        // The normal beam is tried first. The extra cone only counts when noAr is set.
        if (VigiliaOlhar.noFacho(f, ox, oy, oz, fdx, fdy, fdz, apoio, px, py, pz)) {
            return true;
        }
        return a.noAr && VigiliaOlhar.noCone(ox, oy, oz, fdx, fdy, fdz, a.noArCone, a.noArAlcance, f.raioOlho, px, py, pz);
    }

    // ------------------------------------------------------------ a investida

    /**
     * Perto o bastante para soltar? No ar usa a regra de {@link VigiliaOlhar}; no chão,
     * uma esfera de raio {@code soltarRaio}.
     */
    public static boolean pertoParaSoltar(VigiliaAjustes a, double dx, double dy, double dz) {
        // On the ground a point exactly on the soltarRaio sphere counts as close enough.
        return a.noAr ? VigiliaOlhar.pertoParaSoltar(dx, dy, dz, a.soltarRaio, a.noArSoltarAbaixo)
                      : dx * dx + dy * dy + dz * dz <= a.soltarRaio * a.soltarRaio;
    }
}
