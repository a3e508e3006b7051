package com.dragonminez.champions.fauna.espaco.chefes;

/**
 * Cone de sombra projetado a partir de um centro, na direção oposta ao sol: folga até o cone,
 * teste de estar na sombra e distância até ela.
 */
public final class SombraFornalha {

    /** Piso do cosseno entre o eixo e o sol: limita o quanto o cone se estreita. */
    public static final double MIN_COS = 0.12;

    private SombraFornalha() {}

    /** Está na sombra? (testa um bloco acima do ponto: folga ≤ 1) */
    public static boolean naSombra(V3 p, V3 c, V3 eixo, V3 sol, double raio, double comprimento) {
        // Tests one block above p, not p itself.
        return folga(p.mais(V3.CIMA), c, eixo, sol, raio, comprimento) <= 1.0;
    }

    /** Folga ≤ 1 = o ponto está DENTRO do cone de sombra. Ponto à luz ou além do cone = +infinito. */
    public static double folga(V3 q, V3 c, V3 eixo, V3 sol, double raio, double comprimento) {
        // s points from the centre toward the sun, so the shadow extends along −s.
        V3 s = sol.menos(c).norm();
        V3 v = q.menos(c);
        // d is the depth behind c along the shadow. A negative d means the point is on the sun's
        // side.
        double d = -v.ponto(s);                       // recuo de q ao longo da sombra
        if (d < 0 || raio <= 0) return Double.POSITIVE_INFINITY;
        // o cone afina com a profundidade até sumir no comprimento
        double k = comprimento > 0 ? Math.max(1.0 - d / comprimento, 0.0) : 1.0;
        if (k <= 0) return Double.POSITIVE_INFINITY;
        V3 lado = v.mais(s.vezes(d));
        V3 e = eixo.norm(s);
        // The floor stops the b semi-axis from reaching zero when the axis is nearly perpendicular
        // to the sun.
        double cos = Math.max(MIN_COS, Math.abs(e.ponto(s)));
        V3 inc = e.menos(s.vezes(e.ponto(s)));        // eixo projetado no plano perpendicular ao sol
        double a = raio * k, b = raio * cos * k;      // semieixos do cone naquela profundidade
        // An axis parallel to the sun leaves no projected direction, so the cross-section is a
        // circle.
        if (inc.tam2() < 1e-9) {                      // eixo alinhado com o sol: círculo
            double r = lado.tam() / a;
            return r * r;
        }
        V3 u = inc.norm();
        V3 w = s.cruz(u).norm();
        double x = lado.ponto(u) / b, y = lado.ponto(w) / a;
        // An ellipse test: below 1 is inside, exactly 1 is on the edge.
        return x * x + y * y;
    }

    /** Quantos blocos o ponto precisa andar pra entrar na sombra (0 se já está nela). */
    public static double distanciaAteSombra(V3 q, V3 c, V3 eixo, V3 sol, double raio, double comprimento) {
        if (folga(q, c, eixo, sol, raio, comprimento) <= 1.0) return 0;
        V3 s = sol.menos(c).norm();
        // Aims for an axis point at least 4 blocks deep, or a quarter of the length if that is
        // deeper.
        double prof = Math.max(4.0, comprimento * 0.25);
        V3 alvo = c.menos(s.vezes(prof));             // ponto no eixo da sombra nessa profundidade
        double k = comprimento > 0 ? Math.max(0, 1.0 - prof / comprimento) : 1.0;
        double cos = Math.max(MIN_COS, Math.abs(eixo.norm(s).ponto(s)));
        double rAli = raio * cos * k;
        // An approximation using the narrower semi-axis. For example, raio 10, cos 0.5 and k 0.75
        // give 3.75.
        return Math.max(0, q.dist(alvo) - rAli);
    }
}
