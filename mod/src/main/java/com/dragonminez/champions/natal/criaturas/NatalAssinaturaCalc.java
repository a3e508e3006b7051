package com.dragonminez.champions.natal.criaturas;

/**
 * Contas puras da assinatura das criaturas da Natal: rumo travado, distância de disparo, raio que
 * cobre a forma, teste de acerto (em coordenadas relativas à origem) e o preenchimento do aviso.
 * O rumo segue o yaw do jogo: 0 aponta para +z, frente = (-sen, cos), lado = (cos, sen).
 */
public final class NatalAssinaturaCalc {
    private NatalAssinaturaCalc() {}

    /** Yaw (graus) de (x, z) olhando (ax, az). */
    public static float rumo(double x, double z, double ax, double az) {
        return (float) Math.toDegrees(Math.atan2(-(ax - x), az - z));
    }

    /** Raio que cobre toda a forma, na escala. */
    public static double raio(NatalBestiario.Ficha f, float sc) {
        double r = switch (f.forma()) {
            case ANEL, CONE -> f.a();
            case ALVO -> f.a() + f.b();
            case ROSCA -> f.b();
            case LINHA, LEQUE -> Math.hypot(f.a(), f.b() / 2.0);
        };
        return r * sc;
    }

    /** Distância até o alvo em que a criatura dispara a assinatura. */
    public static double gatilho(NatalBestiario.Ficha f, float sc) {
        double d = switch (f.forma()) {
            case ANEL -> f.a() * 0.9;
            case ALVO -> f.a() + f.b() * 0.5;
            case ROSCA -> (f.a() + f.b()) * 0.5;
            case CONE, LINHA, LEQUE -> f.a() * 0.8;
        };
        return d * sc;
    }

    /** O ponto (dx, dz) relativo à origem está na área da forma com o rumo travado? */
    public static boolean dentro(NatalBestiario.Ficha f, float sc, double dx, double dz, float rumo) {
        double r = Math.toRadians(rumo);
        double frente = dx * -Math.sin(r) + dz * Math.cos(r);
        double lado = dx * Math.cos(r) + dz * Math.sin(r);
        double a = f.a() * sc, b = f.b() * sc;
        double dist = Math.hypot(frente, lado);
        return switch (f.forma()) {
            case ANEL -> dist <= a;
            case ALVO -> Math.hypot(frente - a, lado) <= b;
            case ROSCA -> dist >= a && dist <= b;
            case CONE -> dist <= a && Math.abs(Math.atan2(lado, frente)) <= Math.toRadians(f.ang()) / 2.0;
            case LINHA -> faixa(frente, lado, a, b);
            case LEQUE -> {
                int n = Math.max(1, f.n());
                boolean ok = false;
                for (int j = 0; j < n && !ok; j++) {
                    double ang = n == 1 ? 0 : Math.toRadians(-f.ang() / 2 + f.ang() * j / (n - 1));
                    double c = Math.cos(ang), s = Math.sin(ang);
                    ok = faixa(frente * c + lado * s, -frente * s + lado * c, a, b);
                }
                yield ok;
            }
        };
    }

    private static boolean faixa(double frente, double lado, double comprimento, double largura) {
        return frente >= 0 && frente <= comprimento && Math.abs(lado) <= largura / 2.0;
    }

    /** Quanto do aviso já encheu (0..1) no instante t (s) de um aviso de {@code aviso} s: sai rápido e assenta. */
    public static double preenchimento(double t, double aviso) {
        double x = Math.max(0.0, Math.min(1.0, t / Math.max(1.0E-3, aviso)));
        return 1.0 - (1.0 - x) * (1.0 - x);
    }
}
