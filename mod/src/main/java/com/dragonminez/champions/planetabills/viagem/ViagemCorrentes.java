package com.dragonminez.champions.planetabills.viagem;

/**
 * As manchas de corrente de cada trecho de vento e o movimento lateral dentro delas. Tudo é função
 * pura da semente, do trecho e da posição, sem estado próprio.
 */
public final class ViagemCorrentes {

    // O limite: o direcional escolhe o lugar dentro desta caixa.
    public static final double LIMITE_D = 2.6;
    public static final double LIMITE_C = 1.5;
    public static final double RAIO = 0.8;
    public static final double VEL = 4.2;
    public static final double OBEDECE = 0.3;
    public static final double SOBE = 1.1;
    public static final double DESCE = 2.4;
    public static final double DIST_MIN = 1.25;
    public static final double DIST_MAX = 1.95;
    public static final double ACHATA = 0.68;

    private ViagemCorrentes() {}

    /** 0..1 por semente, vento e canal: um hash puro, sem estado. */
    private static double h(int semente, int vento, int canal) {
        // The int seed and inputs are promoted to long before mixing.
        long k = semente * 0x9E3779B97F4A7C15L + vento * 0xC2B2AE3D27D4EB4FL + canal * 0x165667B19E3779F9L;
        k ^= k >>> 29;
        k *= 0xBF58476D1CE4E5B9L;
        k ^= k >>> 32;
        // >>> binds tighter than &, so 20 bits are kept and divided by 2^20, giving [0, 1).
        return (k >>> 11 & 0xFFFFF) / 1048576.0;
    }

    /**
     * O centro da mancha neste trecho, ou null fora de um trecho de vento. A mancha anda em espiral
     * em volta do meio, com ângulo inicial, sentido e quanto gira sorteados pela semente.
     */
    public static double[] centro(int semente, int vento, double dist) {
        if (vento < 0 || vento >= ViagemRoteiro.VENTOS.length) return null;
        double inicio = ViagemRoteiro.VENTOS[vento][0];
        double fim = ViagemRoteiro.VENTOS[vento][1];
        if (dist < inicio || dist > fim) return null;
        // t runs 0..1 along the wind stretch.
        double t = (dist - inicio) / (fim - inicio);
        double base = h(semente, vento, 1) * Math.PI * 2;
        // The stretch spans 0.28 to 0.48 of a full turn.
        double volta = 0.28 + 0.20 * h(semente, vento, 2);
        double ang = base + (h(semente, vento, 3) < 0.5 ? -1 : 1) * Math.PI * 2 * volta * t;
        // o raio oscila em volta de 1.6 (0,8 de volta completa ao longo do trecho)
        double raio = 1.6 + 0.35 * Math.sin(h(semente, vento, 4) * 6.283 + 5.026548245743669 * t);
        // ACHATA squashes the C axis, so its reach is at most 0.68 × 1.95 ≈ 1.33, inside LIMITE_C.
        return new double[] {raio * Math.cos(ang), ACHATA * raio * Math.sin(ang)};
    }

    public static double[] centro(int semente, double s) {
        // s is passed as the distance, so the VENTOS bounds are in units of s.
        return centro(semente, ViagemRoteiro.vento(s), s);
    }

    /** O ponto está dentro da mancha deste trecho? */
    public static boolean dentro(int semente, double s, double ponhaX, double ponhaC) {
        double[] centro = centro(semente, s);
        if (centro == null) return false;
        double dx = ponhaX - centro[0];
        double dz = ponhaC - centro[1];
        // The edge counts as inside, with a radius of RAIO (0.8).
        return dx * dx + dz * dz <= RAIO * RAIO;
    }

    /**
     * Um tique do movimento lateral: estado[0..1] é a posição, estado[2..3] a velocidade. Modulando,
     * o direcional dá a velocidade alvo; senão a posição é puxada de volta ao centro. A posição fica
     * presa nos limites.
     */
    public static void passo(double[] estado, double alvoX, double alvoC, boolean modula) {
        // Input is clamped to [-1, 1]. The C axis moves at 75% speed (3.15). Without modulation,
        // the target velocity is -2.2 × position, which pulls toward the center.
        double vCressX = modula ? Math.max(-1, Math.min(1, alvoX)) * VEL : -estado[0] * 2.2;
        double vCressC = modula ? Math.max(-1, Math.min(1, alvoC)) * VEL * 0.75 : -estado[1] * 2.2;
        // a velocidade segue o alvo aos poucos
        estado[2] += (vCressX - estado[2]) * OBEDECE;
        estado[3] += (vCressC - estado[3]) * OBEDECE;
        estado[0] += estado[2] / 20.0;
        estado[1] += estado[3] / 20.0;
        // Only the outward velocity is zeroed at the limit, so moving back in is not slowed.
        if (estado[0] > LIMITE_D) { estado[0] = LIMITE_D; estado[2] = Math.min(0, estado[2]); }
        if (estado[0] < -LIMITE_D) { estado[0] = -LIMITE_D; estado[2] = Math.max(0, estado[2]); }
        if (estado[1] > LIMITE_C) { estado[1] = LIMITE_C; estado[3] = Math.min(0, estado[3]); }
        if (estado[1] < -LIMITE_C) { estado[1] = -LIMITE_C; estado[3] = Math.max(0, estado[3]); }
    }

    /** O impulso sobe de 0 a 1 em SOBE segundos dentro da mancha e desce em DESCE segundos fora dela. */
    public static double impulso(double antes, boolean dentro) {
        // The rise is 1/22 per tick (22 ticks from 0 to 1) and the fall is 1/48 per tick (48
        // ticks).
        return Math.max(0, Math.min(1, antes + (dentro ? 1.0 / (SOBE * 20.0) : -1.0 / (DESCE * 20.0))));
    }
}
