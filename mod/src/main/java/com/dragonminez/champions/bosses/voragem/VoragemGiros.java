package com.dragonminez.champions.bosses.voragem;

/**
 * Estado compartilhado dos giros dos ossos da Voragem.
 *
 * Cada eixo tem velocidade-alvo = {@code BASE[i]} vezes um multiplicador por fase; nos discos
 * e nos presos entra tambem {@code (1 + escalaMob)}.
 */
public final class VoragemGiros {

    private VoragemGiros() {}

    // ===== ESTADO =====
    /** Eixos, na ordem fixa (os indices dependem desta ordem). */
    public static final String[] OSSOS = {
            "disco_a", "disco_b", "disco_c",
            "orb_d_1", "orb_d_2", "orb_d_3",
            "orb_e_1", "orb_e_2", "orb_e_3",
            "funil_1", "funil_2", "funil_3", "funil_4",
            "funil_5", "funil_6", "funil_7", "funil_8",
            "cint_1", "cint_2", "cint_3",
            "coroa",
            "preso_1", "preso_2", "preso_3",
            "ancora_d", "ancora_e",
            "ancora_c_1", "ancora_c_2", "ancora_c_3", "ancora_c_4"
    };
    /**
     * BASE must have one entry per name, in this order. DISCO_ATE, CINT_* and PRESO_* are
     * exclusive bounds: disks are 0..2, belt rings 17..19 and presos 21..23.
     */
    public static final int N = OSSOS.length;
    private static final int DISCO_ATE = 3;
    private static final int CINT_DE = 17, CINT_ATE = 20;
    private static final int PRESO_DE = 21, PRESO_ATE = 24;

    /** Velocidade base por eixo, graus/s; NEGATIVO gira ao contrario. */
    private static final double[] BASE = {
            60.0, 34.0, 18.0,         // disco_a / disco_b / disco_c
            22.0, -18.0, 26.0, -22.0, 18.0, -26.0, // orb_d_1/2/3 + orb_e_1/2/3
            16.0, -22.0, 28.0, -34.0, 40.0, -46.0, 52.0, -58.0, // funil_1..8
            5.0, -4.0, 3.5,           // cint_1/2/3
            9.0,                      // coroa
            70.0, -90.0, 110.0,       // preso_1/2/3
            40.0, -40.0,              // ancora_d/e
            40.0, -40.0, 40.0, -40.0  // ancora_c_1..4
    };
    /** Multiplicador por fase dos discos. */
    private static final double[] FASE_DISCO = {1.0, 1.5, 2.5};
    private static final double[] FASE_RESTO = {1.0, 1.2, 1.2}; // orbes/funis/coroa/ancoras
    /** Multiplicador por fase dos aneis do cinturao. */
    private static final double[] FASE_CINT = {1.0, 1.3, 2.4};

    // ===== QUEDA =====
    public static final double MEIA_VIDA = 0.7; // meia-vida (s) da aproximacao da velocidade ao alvo
    public static final int QUEDA_N = 7;
    /** Avanco do ciclo de queda por segundo. */
    public static final double QUEDA_POR_SEG = 2.0 / 9.0;
    private static final double[] QUEDA_VETOR = {0, -390, 200};

    public static double velocidade(int osso, int fase, double escalaMob) {
        int f = Math.max(0, Math.min(2, fase));
        // Disks scale with both phase and mob, belt rings with phase only, and presos with mob
        // only. Example: disco_a at fase 2 with escalaMob 1 gives 60 × 2.5 × 2 = 300 deg/s.
        double mult = osso < DISCO_ATE ? FASE_DISCO[f] * (1.0 + escalaMob)
                : osso >= CINT_DE && osso < CINT_ATE ? FASE_CINT[f]
                : osso >= PRESO_DE && osso < PRESO_ATE ? (1.0 + escalaMob) : FASE_RESTO[f];
        return BASE[osso] * mult;
    }

    /** Estado vivo dos giros. */
    public static final class Estado {
        public final double[] ang = new double[N]; // angulo acumulado por eixo (graus)
        public final double[] vel = new double[N]; // velocidade suavizada
        public double queda;                       // progresso 0..1 do ciclo de queda
        private boolean tem;

        /** Um passo de simulacao: suaviza a velocidade rumo ao alvo e acumula os angulos. */
        public void passo(double dt, int fase, double escalaMob) {
            // A negative dt becomes 0, and long frames are capped at 0.25 s so a stall cannot spin
            // the bones far in one step.
            dt = dt > 0 ? dt : 0;
            if (dt > 0.25) dt = 0.25;
            // The first step snaps vel to the target. Later steps close half the gap every
            // MEIA_VIDA seconds; for example, dt 0.05 closes about 4.8%.
            double mistura = tem ? (1.0 - Math.pow(0.5, dt / MEIA_VIDA)) : 1.0;
            tem = true;
            for (int i = 0; i < N; i++) {
                vel[i] += (velocidade(i, fase, escalaMob) - vel[i]) * mistura;
                // % keeps the sign, so reverse-spinning bones hold angles in (−360, 0], and rad
                // accepts either range.
                ang[i] = (ang[i] + vel[i] * dt) % 360.0;
            }
            // a queda tambem acelera com a escala do mob
            queda = (queda + dt * QUEDA_POR_SEG * (1.0 + escalaMob)) % 1.0;
        }

        public float rad(int osso) { return (float) Math.toRadians(ang[osso]); }
    }

    // ===== SUB-EVENTO QUEDA =====
    /** Pose da coluna {@code i} (de {@link #QUEDA_N}) no instante {@code t} do ciclo: out = {dx, dy, dz, alfa}. */
    public static void queda(int i, double t, double[] out) {
        // Columns are staggered evenly by 1/7 of the cycle, starting at 1/14.
        double fase = (i + 0.5) / (double) QUEDA_N;
        double tau = (fase + t) % 1.0;
        // w equals t until tau wraps and then becomes t − 1, so the column jumps back. Alpha is 0
        // at tau 0 and 1, which hides the jump. Example: i 0 with t 0.5 gives an offset of (0,
        // −195, 100).
        double w = tau - fase;
        out[0] = QUEDA_VETOR[0] * w;
        out[1] = QUEDA_VETOR[1] * w;
        out[2] = QUEDA_VETOR[2] * w;
        out[3] = Math.pow(Math.max(0, Math.sin(Math.PI * tau)), 0.6);
    }

    // ===== SUB-EVENTO OLHAR =====
    /** Pitch/yaw (radianos) para a direcao com X e Z invertidos: out={pitch,yaw}. */
    public static void lente(double dx, double dy, double dz, double[] out) {
        dx = -dx; dz = -dz;
        double mag = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction yields pitch and yaw 0.
        if (mag < 1.0e-6) { out[0] = 0; out[1] = 0; return; }
        dx /= mag; dy /= mag; dz /= mag;
        // The clamp keeps rounding just past ±1 from making asin return NaN.
        out[0] = Math.asin(Math.max(-1, Math.min(1, dy)));
        out[1] = Math.atan2(-dx, -dz);
    }
}
