package com.dragonminez.champions.sintonia.apresentacao;

/**
 * A câmera da cena, sem estado e sem Minecraft: a curva de tempo, a âncora por
 * nome e o ponto montado a partir do eixo aluno-Whis, resolvidos para o instante
 * de agora.
 */
public final class CameraCena {

    private CameraCena() {
    }

    /** A curva de tempo de cada código, normalizada de 0 a 1. */
    public static float curva(String curva, float t) {
        // t is clamped, so times before or after the shot give its end points.
        float u = Math.max(0f, Math.min(1f, t));
        return switch (curva) {
            case "linear" -> u;
            // A cubic ease-in gives 0.125 at u = 0.5. "sai" mirrors it and gives 0.875.
            case "entra" -> u * u * u;
            case "sai" -> 1f - (1f - u) * (1f - u) * (1f - u);
            // Any other code, including an unknown one, uses the smootherstep 6u^5 - 15u^4 +
            // 10u^3. Its slope is zero at both ends and it gives 0.5 at u = 0.5.
            default -> u * u * u * (u * (u * 6f - 15f) + 10f);
        };
    }

    /** O eixo aluno a Whis: o vetor, no plano, de um pé para o outro, normalizado. */
    public static double[] frente(double[] monge, double[] whis) {
        double dx = whis[0] - monge[0];
        double dz = whis[2] - monge[2];
        double n = Math.sqrt(dx * dx + dz * dz);
        // When the feet are within 1e-4 of each other in the plane, the axis defaults to +z to
        // avoid dividing by zero.
        return n < 1e-4 ? new double[] {0, 1} : new double[] {dx / n, dz / n};
    }

    /** A âncora de um código: o aluno, Whis, ou o meio dos dois. */
    public static double[] ancora(String ancora, double[] monge, double[] whis) {
        return switch (ancora) {
            case "aluno" -> monge;
            case "whis" -> whis;
            // Unknown codes fall back to the midpoint.
            default -> new double[] {(monge[0] + whis[0]) / 2, (monge[1] + whis[1]) / 2, (monge[2] + whis[2]) / 2};
        };
    }

    /**
     * Um ponto a partir do eixo: {@code base} mais {@code alto} na vertical, e no
     * plano o {@code avanco} ao longo do eixo e o {@code lado} perpendicular a ele.
     */
    public static double[] ponto(double[] base, double lado, double alto, double avanco, double[] frente) {
        // lado runs along (-frente z, frente x). Facing +z with lado 2 shifts the point to x - 2.
        return new double[] {
                base[0] + frente[0] * avanco - frente[1] * lado,
                base[1] + alto,
                base[2] + frente[1] * avanco + frente[0] * lado
        };
    }

    /**
     * Resolve um plano para o instante {@code t}: posição, mira, campo de visão
     * e tremor.
     */
    public static Diretor.Camera resolver(Roteiro.Plano plano, float t, double[] monge, double[] whis, int nivel, float tremor) {
        float k = curva(plano.curva(), t);
        double[] frente = frente(monge, whis);
        double[] olhoBase = ancora(plano.ancora(), monge, whis);
        double[] focoBase = ancora(plano.ancoraFoco(), monge, whis);

        double[] foco = ponto(focoBase,
                lerp(plano.foco()[0], plano.foco2()[0], k),
                lerp(plano.foco()[1], plano.foco2()[1], k),
                lerp(plano.foco()[2], plano.foco2()[2], k), frente);
        double[] olho = ponto(olhoBase,
                lerp(plano.olho()[0], plano.olho2()[0], k),
                lerp(plano.olho()[1], plano.olho2()[1], k),
                lerp(plano.olho()[2], plano.olho2()[2], k), frente);

        // Rotates the eye around the focus in the horizontal plane by orbita * k degrees, keeping
        // its height and distance.
        if (plano.orbita() != 0f) {
            double a = Math.toRadians(plano.orbita() * k);
            double c = Math.cos(a);
            double s = Math.sin(a);
            double dx = olho[0] - foco[0];
            double dz = olho[2] - foco[2];
            olho = new double[] {foco[0] + dx * c - dz * s, olho[1], foco[2] + dx * s + dz * c};
        }
        float fov = (float) lerp(plano.fov(), plano.fov2(), k);
        return new Diretor.Camera(olho, foco, fov, nivel, tremor, plano.tremor());
    }

    private static double lerp(double a, double b, double k) {
        return a + (b - a) * k;
    }
}
