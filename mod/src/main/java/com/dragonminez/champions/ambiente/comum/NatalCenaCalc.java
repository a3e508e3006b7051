package com.dragonminez.champions.ambiente.comum;

/**
 * Câmera: os planos da cena de Natal e a matemática de chegar neles.
 */
public final class NatalCenaCalc {

    public static final double INICIO_S = 9.8;
    public static final double FIM_S = 79.0;
    public static final double ENTRADA_S = 1.6;
    public static final double SAIDA_S = 1.5;
    public static final double MIN_RESTO_S = 6.0;
    public static final double RAIO_JOGADOR = 64.0;
    public static final double RAIO_Y = 48.0;

    private NatalCenaCalc() {
    }

    /**
     * Cada plano interpola posição e alvo de pos0/alvo0 até pos1/alvo1 entre {@code de} e {@code ate}.
     * Posição e alvo andam juntos.
     */
    public record Plano(double de, double ate, String nome,
                        double[] pos0, double[] pos1, double[] alvo0, double[] alvo1,
                        double fov, double alcance) {
    }

    /** A pose no instante: posição, alvo, campo de visão, plano e se é a de reserva. */
    public record Pose(double[] pos, double[] alvo, double fov, int plano, boolean reserva) {
    }

    private static Plano p(double de, double ate, String nome,
                           double[] a, double[] b, double[] c, double[] d,
                           double fov, double alcance) {
        return new Plano(de, ate, nome, a, b, c, d, fov, alcance);
    }

    private static double[] v(double x, double y, double z) { return new double[]{x, y, z}; }

    /**
     * Planes are contiguous and in order: each ate is the next de, the first starts at INICIO_S
     * and the last ends at FIM_S. plano() scans them in this order.
     */
    public static final Plano[] PLANOS = {
            p(INICIO_S, 18.5, "A neve nas copas",
                    v(60, 43, 10), v(55, 41, 5), v(37, 34, -12), v(37, 34, -12), 60, 70),
            p(18.5, 25, "O telhado e os pingentes",
                    v(-70.5, 0.6, -24), v(-68.5, 1.0, -22), v(-85, 5, -33), v(-85, 4.5, -33), 52, 96),
            p(25, 31.5, "O lago congela",
                    v(73, 0.8, -27), v(74.5, 0.2, -30), v(86, -6, -44), v(85, -6, -45), 58, 100),
            p(31.5, 38, "O chafariz congelado",
                    v(30, 3, -72), v(32.5, 2.2, -73.5), v(37.5, -1.5, -85.5), v(37, -0.5, -85.5), 56, 98),
            p(38, 45, "O mercado de Natal",
                    v(23.5, 7.5, 71), v(26.5, 6, 73.5), v(36.5, 0, 92), v(36.5, 2, 92), 56, 104),
            p(45, 50.5, "As luzes do café",
                    v(-20.5, 4, -62), v(-24.5, 3.2, -66), v(-37, -3, -88), v(-37, -2.5, -88), 56, 100),
            p(50.5, 56.5, "Cai a noite: os arcos apagados",
                    v(0.5, -2.8, -113), v(0.5, -2.6, -101), v(0.5, 4, 0), v(0.5, 6, 0), 56, 118),
            p(56.5, 62, "A primeira luz: o Shenlong",
                    v(100, -8.5, 100), v(105, -7, 105), v(160, 35, 150), v(160, 37, 150), 56, 230),
            p(62, 69, "As luzes acendem uma a uma",
                    v(0.5, 7.5, 106), v(0.5, 19, 92), v(0.5, 4, 12), v(0.5, 12, 8), 58, 110),
            p(69, 74.2, "O dossel e a estrela",
                    v(-6, 1.6, 11), v(-5, 1.5, 9.5), v(0.5, 46, 0.5), v(0.5, 46, 0.5), 74, 48),
            p(74.2, 79, "O spawn de Natal",
                    v(86, 47, 150), v(72, 62, 132), v(-4, 14, -8), v(-4, 20, -8), 58, 176),
    };

    /**
     * Same conversion as NatalCalc.nominal.
     */
    public static double nominal(double s75, double duracao) {
        return s75 * NatalCalc.DUR_PADRAO / NatalCalc.clamp(duracao, NatalCalc.DUR_MIN, NatalCalc.DUR_MAX);
    }

    /** Dentro da janela da cena, [INICIO_S, FIM_S). */
    public static boolean naJanela(double segs) {
        return Double.isFinite(segs) && segs >= INICIO_S && segs < FIM_S;
    }

    /** Entrar exige que ainda reste pelo menos MIN_RESTO_S da cena. */
    public static boolean podeEntrar(double segs) {
        // Example: entering at 73.0 s leaves exactly 6 s and is allowed, while 73.1 s is refused.
        return naJanela(segs) && FIM_S - segs >= MIN_RESTO_S;
    }

    /** O índice do plano que contém o instante; -1 fora da janela. */
    public static int plano(double segs) {
        if (!naJanela(segs)) return -1;
        for (int i = 0; i < PLANOS.length; i++) {
            if (segs >= PLANOS[i].de() && segs < PLANOS[i].ate()) return i;
        }
        // An instant inside the window but in no plane falls back to the last plane.
        return PLANOS.length - 1;
    }

    /** O plano cabe na distância atual? Não cabendo, o jogador vê a pose de reserva, não o plano. */
    public static boolean alcanca(Plano plano, double distancia, double margem) {
        // alcance is the distance the plane needs, and a negative margin counts as 0. Example:
        // alcance 96 with margin 10 needs distance 106 or more.
        return plano.alcance() + Math.max(0, margem) <= distancia;
    }

    /**
     * A pose de reserva enquanto o plano não cabe: uma órbita lenta em volta do tablado.
     */
    public static Pose reserva(double segs, int plano) {
        // Circles (0.5, 0.5) at radius 27 with the height bobbing 9.5 ± 1.2, always looking at
        // (0.5, 7, 0.5).
        double giro = 0.9 + segs * 0.045;
        double raio = 27;
        return new Pose(v(0.5 + Math.sin(giro) * raio, 9.5 + Math.sin(segs * 0.11) * 1.2,
                0.5 + Math.cos(giro) * raio), v(0.5, 7, 0.5), 60, plano, true);
    }

    /** A pose do instante dentro do plano; se o plano não cabe, a reserva. */
    public static Pose pose(double segs, double distancia, double margem) {
        int i = plano(segs);
        if (i < 0) return null;
        Plano plano = PLANOS[i];
        if (!alcanca(plano, distancia, margem)) return reserva(segs, i);
        // The 1e-6 floor guards a zero-length plane against division by zero.
        double t = NatalCalc.clamp((segs - plano.de()) / Math.max(1.0e-6, plano.ate() - plano.de()), 0, 1);
        return new Pose(mix(plano.pos0(), plano.pos1(), t), mix(plano.alvo0(), plano.alvo1(), t),
                plano.fov(), i, false);
    }

    static double[] mix(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /**
     * A força da cena entre 0 e 1: entra ao longo de ENTRADA_S e sai ao longo de SAIDA_S antes do fim.
     */
    public static double peso(double segs, double duracao, double wUnidades) {
        if (!naJanela(segs)) return 0;
        double d = NatalCalc.clamp(duracao, NatalCalc.DUR_MIN, NatalCalc.DUR_MAX);
        // Fade-in follows wUnidades. Fade-out uses the time left before FIM_S scaled by
        // duration/75. Example: 1 s left at duration 120 gives 1.6, so full strength; at duration
        // 30 it gives 0.4, so partly faded.
        return Math.min(NatalCalc.ss(0, ENTRADA_S, wUnidades),
                NatalCalc.ss(0, SAIDA_S, (FIM_S - segs) * d / NatalCalc.DUR_PADRAO));
    }

    /** O ponto está perto o bastante do tablado para a tomada contar? */
    public static boolean pertoDoTablado(double x, double y, double z) {
        double dx = x - 0.5;
        double dz = z - 0.5;
        // 64 blocos de raio no plano e 48 em altura.
        return dx * dx + dz * dz <= RAIO_JOGADOR * RAIO_JOGADOR && Math.abs(y) <= RAIO_Y;
    }
}
