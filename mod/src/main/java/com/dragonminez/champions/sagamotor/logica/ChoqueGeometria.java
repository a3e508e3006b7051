package com.dragonminez.champions.sagamotor.logica;

/**
 * Geometria pura do choque sobre vetores double[3]: esfera de cada modo, mira e ponto de contato.
 */
public final class ChoqueGeometria {

    private ChoqueGeometria() { }

    public record Esfera(double[] centro, double raio) { }

    /** Vetor unitário para cima (eixo Y). */
    public static final double[] CIMA = {0, 1, 0};

    /** Esfera deslocada a partir de {@code alvo} na direção de {@code base}, a uma distância conforme
     *  {@code t} (0 = perto, 1 = longe). Raio e altura interpolados pelo mesmo t. */
    public static Esfera segura(double[] base, double[] alvo, double t, ChoqueRegras.Geometria g) {
        double[] dir = sub(base, alvo);
        double len = len(dir);
        // When the base coincides with the target, the direction falls back to +Z.
        double[] u = len < 1e-6 ? new double[]{0, 0, 1} : mul(dir, 1.0 / len);
        double raio = lerp(g.rPerto(), g.rLonge(), t);
        double minD = g.folga() + g.rPerto();
        // Guarantees at least 0.5 of span even when base and target are close.
        double maxD = Math.max(minD + 0.5, len - g.folga() - g.rLonge());
        double dist = lerp(minD, maxD, t);
        double alt = lerp(g.alturaPerto(), g.alturaLonge(), t);
        return new Esfera(add(add(alvo, mul(u, dist)), mul(CIMA, alt)), raio);
    }

    /** ROMPE: esfera acima de {@code baseRei}, com raio de rLonge a rPerto·1.6 conforme t. */
    public static Esfera rompe(double[] baseRei, double t, ChoqueRegras.Geometria g) {
        double alt = 1.2;
        // The radius goes from rLonge at t=0 to 1.6·rPerto at t=1.
        return new Esfera(add(baseRei, mul(CIMA, alt)), lerp(g.rLonge(), g.rPerto() * 1.6, t));
    }

    /** INTERCEPTA: esfera que desce de um ponto alto sobre {@code baseBonecas} até junto de {@code baseRei}
     *  conforme t (suavizado); a {@code influencia} a puxa de volta para o alto. */
    public static Esfera intercepta(double[] baseBonecas, double[] baseRei, double t, double influencia,
        ChoqueRegras.Geometria g) {
        double y0 = g.alturaLonge() + 18.0;
        double y1 = g.alturaPerto() + 4.5;
        double[] topo = add(baseBonecas, mul(CIMA, y0));
        double[] fundo = add(baseRei, mul(CIMA, y1));
        // Smoothed: t 0.25 gives 0.15625 and 0.5 gives 0.5.
        double[] meio = lerpV(topo, fundo, su(t));
        double atrai = Math.max(0, Math.min(1, influencia));
        // Influence 1 pulls the center 55% of the way back toward the top.
        double[] centro = lerpV(meio, topo, 0.55 * atrai);
        return new Esfera(centro, g.rLonge() * 0.62);
    }

    /** Força de mira 0..1: 1 dentro de {@code graus}, cai linear até o piso em {@code limite}.
     *  O ângulo é descontado do raio aparente da esfera vista de {@code base}. */
    public static double mira(double[] base, double[] olhar, double[] mirado, double raio,
        ChoqueRegras.Mira m) {
        double[] v = sub(mirado, base);
        double dist = len(v);
        if (dist < 1e-6) return 1.0;
        double cos = (v[0] * olhar[0] + v[1] * olhar[1] + v[2] * olhar[2])
            / (dist * Math.max(1e-9, len(olhar)));
        // Clamped so rounding errors do not give NaN in acos.
        double ang = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cos))));
        // Inside the sphere (raio ≥ dist) the radius counts as 90 degrees.
        double alvoAng = Math.toDegrees(Math.asin(Math.min(1, raio / dist)));
        double off = Math.max(0, ang - alvoAng);       // erro até a borda visível da esfera
        if (off <= m.graus()) return 1.0;
        if (off >= m.limite()) return m.piso();
        // Example: graus 10, limite 40, piso 0.2, off 25 gives 1 - 0.8·0.5 = 0.6.
        return 1.0 - (1.0 - m.piso()) * ((off - m.graus()) / (m.limite() - m.graus()));
    }

    /** Ponto da superfície da esfera voltado ao observador. */
    public static double[] contato(Esfera e, double[] observador) {
        double[] v = sub(observador, e.centro());
        double len = len(v);
        // An observer at the center gets a copy of the center.
        if (len < 1e-6) return e.centro().clone();
        return add(e.centro(), mul(v, e.raio() / len));
    }

    // ===================== vetores =====================
    public static double[] add(double[] a, double[] b) { return new double[]{a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    public static double[] sub(double[] a, double[] b) { return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]}; }
    public static double[] mul(double[] a, double k) { return new double[]{a[0] * k, a[1] * k, a[2] * k}; }
    public static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    public static double len(double[] a) { return Math.sqrt(dot(a, a)); }
    /**
     * t is clamped, so this never extrapolates.
     */
    public static double lerp(double a, double b, double t) { return a + (b - a) * Math.max(0, Math.min(1, t)); }
    public static double[] lerpV(double[] a, double[] b, double t) {
        return new double[]{lerp(a[0], b[0], t), lerp(a[1], b[1], t), lerp(a[2], b[2], t)};
    }
    public static double su(double t) { double c = Math.max(0, Math.min(1, t)); return c * c * (3 - 2 * c); }
}
