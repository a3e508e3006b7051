package com.dragonminez.champions.bosses.cliente.fx.abismo;

/**
 * Um plano da cena: por onde o olho vai, para onde ele olha, e a que lente.
 *
 * <p>Cada plano vale num intervalo de tempo e interpola olho, foco, campo de
 * visão e rolo pela curva dele. Um plano {@linkplain #seguindo seguido} tem o
 * foco num ponto vivo do mundo.</p>
 */
public final class Plano {
    /**
     * Curve ids read by k. Any other value behaves as LINEAR.
     */
    public static final int LINEAR = 0;
    public static final int SUAVE = 1;
    public static final int ENTRA = 2;
    public static final int SAI = 3;

    /** Nome do plano. */
    public final String nome;
    /** O corte do plano. */
    public final int corte;
    /** Instante em que o plano começa e termina. */
    public final double de, ate;
    /** Olho do plano: início e fim, mistura 0→1. */
    public final double[] olhoA, olhoB;
    /** Para onde se olha: início e fim. */
    public final double[] focoA, focoB;
    /** Campo de visão em graus. */
    public final double fovA, fovB;
    /** Rolo da lente em graus — a inclinação que faz o mundo pender. */
    public final double roloA, roloB;
    /** A intensidade do tremor do plano. */
    public final double tremor;
    /** Instante-limite livre do plano. */
    public final double livreAte;
    /** {@code true} quando o foco acompanha um ponto vivo do mundo. */
    public final boolean segue;
    /** O foco seguido, em coordenadas do mundo (válido enquanto {@link #segue}). */
    public double[] focoVivo = {0, 0, 0};
    public final int curva;   // Plano.LINEAR / SUAVE / ENTRA / SAI

    /**
     * The arrays are stored as given, without copying, so later edits by the caller show up in the
     * plane.
     */
    public Plano(int corte, String nome, double de, double ate,
                 double[] olhoA, double[] olhoB, double[] focoA, double[] focoB,
                 double fovA, double fovB, double roloA, double roloB, double tremor,
                 int curva, double livreAte, boolean segue) {
        this.corte = corte;
        this.nome = nome;
        this.de = de;
        this.ate = ate;
        this.olhoA = olhoA;
        this.olhoB = olhoB;
        this.focoA = focoA;
        this.focoB = focoB;
        this.fovA = fovA;
        this.fovB = fovB;
        this.roloA = roloA;
        this.roloB = roloB;
        this.tremor = tremor;
        this.curva = curva;
        this.livreAte = livreAte;
        this.segue = segue;
    }

    /** Plano sem giro de lente nem tremor. */
    public static Plano de(int corte, String nome, double de, double ate,
                           double[] olhoA, double[] olhoB, double[] focoA, double[] focoB,
                           double fovA, double fovB, int curva, double livreAte) {
        // Roll and tremor start at 0, and the focus is not followed.
        return new Plano(corte, nome, de, ate, olhoA, olhoB, focoA, focoB, fovA, fovB,
                0, 0, 0, curva, livreAte, false);
    }

    /** Dá ao plano um giro de lente {@code a}→{@code b} graus. */
    public Plano comRolo(double a, double b) {
        Plano p = new Plano(corte, nome, de, ate, olhoA, olhoB, focoA, focoB,
                fovA, fovB, a, b, tremor, curva, livreAte, segue);
        // The focoVivo array is shared with the copy, so changing its contents affects both
        // planes.
        p.focoVivo = focoVivo;
        return p;
    }

    /** Dá ao plano a intensidade de tremor dele. */
    public Plano comTremor(double tremor) {
        Plano p = new Plano(corte, nome, de, ate, olhoA, olhoB, focoA, focoB,
                fovA, fovB, roloA, roloB, tremor, curva, livreAte, segue);
        p.focoVivo = focoVivo;
        return p;
    }

    /** O mesmo plano, terminando em {@code fim}. */
    public Plano ate(double fim) {
        Plano p = new Plano(corte, nome, de, fim, olhoA, olhoB, focoA, focoB,
                fovA, fovB, roloA, roloB, tremor, curva, livreAte, segue);
        p.focoVivo = focoVivo;
        return p;
    }

    /** Torna o foco do plano seguido, no ponto {@code (x, y, z)} do mundo. */
    public Plano seguindo(double x, double y, double z) {
        Plano p = new Plano(corte, nome, de, ate, olhoA, olhoB, focoA, focoB,
                fovA, fovB, roloA, roloB, tremor, curva, livreAte, true);
        // Only seguindo gives the copy its own focoVivo array.
        p.focoVivo = new double[]{x, y, z};
        return p;
    }

    /** Este plano é o que a cena está rodando no instante {@code t}? */
    public boolean vale(double t) {
        // Half-open interval: at t == ate the plane no longer applies, so back-to-back planes
        // never both match.
        return t >= de && t < ate;
    }

    /** Fração 0→1 do plano no instante {@code t}, na curva dele. */
    public double k(double t) {
        // A zero or negative length counts as finished (1), and t is clamped outside the interval.
        // Example: de=2, ate=4, t=3 gives x=0.5, so SUAVE 0.5, ENTRA 0.875, SAI 0.125.
        double x = ate <= de ? 1 : Math.max(0, Math.min(1, (t - de) / (ate - de)));
        switch (curva) {
            case SUAVE: return x * x * x * (x * (x * 6 - 15) + 10);        // smootherstep
            case ENTRA: return 1 - (1 - x) * (1 - x) * (1 - x);             // ease-out cúbico
            case SAI:   return x * x * x;                                    // ease-in cúbico
            default:    return x;
        }
    }

    public static double[] mix(double[] a, double[] b, double u) {
        // u is not clamped. Values outside 0..1 extrapolate past a or b.
        return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u, a[2] + (b[2] - a[2]) * u};
    }

    public static double mix(double a, double b, double u) {
        return a + (b - a) * u;
    }

    /** O plano que vale em {@code t}, ou {@code null}. */
    public static Plano em(Plano[] planos, double t) {
        if (planos == null) return null;
        // When intervals overlap, the first plane in array order wins.
        for (Plano p : planos) if (p.vale(t)) return p;
        return null;
    }
}
