package com.dragonminez.champions.natal.show.cliente.combate;

/** Contrato numérico do impacto por níveis. */
public final class NsImpactoCalc {
    private NsImpactoCalc() {
    }

    // ---------- níveis ----------

    public static final int LEVE = 0;
    public static final int MEDIO = 1;
    public static final int FORTE = 2;

    /** Parada de quadro em segundos, por nível. */
    static final double[] PARADA = {0.045, 0.060, 0.085};

    /** Tempo (segundos) para recuperar o atraso depois da parada. */
    static final double ALCANCE = 0.20;

    /** Duração do flash do quadro (segundos). */
    static final double[] FLASH = {0.11, 0.140, 0.200};

    static final double[] RECUO = {0.100, 0.180, 0.340}; // bloco de recuo (FOV)
    static final double[] INCLINA = {2.0, 3.5, 6.5}; // inclinação lateral (graus)
    static final double[] REACAO = {0.16, 0.220, 0.340}; // duração da reação (s)

    /** Tranco por nível (x, y, graus). */
    static final float[][] TRANCO = {
            {0.00f, 0.00f, 0.0f},
            {0.35f, 0.00f, 4.0f},
            {0.70f, 0.02f, 6.0f},
    };

    /** Cor do flash por nível. */
    static final double[][] COR = {
            {0.55, 0.62, 0.70},
            {0.70, 0.78, 0.88},
            {1.05, 0.88, 0.55},
    };

    /** Intensidade do clarão por nível. */
    static final double[] LEVANTA = {0.18, 0.24, 0.34};

    // ---------- barra ----------

    public static final double BARRA_S = 0.28;

    public static final double VINHETA_S = 0.55;

    public static final long SEGUIDOS_NS = 1_200_000_000L;

    /** Limita o nível ao intervalo LEVE..FORTE. */
    static int f(int nivel) {
        // Every table is indexed through here, so any level, including negatives, stays within the
        // three entries.
        return Math.max(LEVE, Math.min(FORTE, nivel));
    }

    /**
     * Smoothstep 3c²-2c³ on the input clamped to 0..1. For example, ss(0.5) = 0.5, and the slope
     * is zero at both ends.
     */
    static double ss(double v) {
        double c = Math.max(0, Math.min(1, v));
        return c * c * (3 - 2 * c);
    }

    // ---------- níveis por clique ----------

    /**
     * Nível que o clique puxa: médio no múltiplo de 4 da seguida, leve nos outros.
     */
    public static int forcaDoClique(int clique) {
        // Clicks 4, 8 and 12 are MEDIO; 0 and negatives are always LEVE.
        return clique > 0 && clique % 4 == 0 ? MEDIO : LEVE;
    }

    // ---------- tempo ----------

    /** Quanto tempo dura o efeito do golpe no nível dado. */
    public static double duracao(int nivel) {
        int n = f(nivel);
        // This takes the longest of freeze plus catch-up, flash and reaction. FORTE gives
        // max(0.285, 0.20, 0.34) = 0.34 s; LEVE gives 0.245 s.
        return Math.max(PARADA[n] + ALCANCE, Math.max(FLASH[n], REACAO[n]));
    }

    /**
     * Tempo de tela a partir do tempo real {@code t} e do tempo decorrido desde o golpe {@code desde}:
     * congela durante a parada e depois drena o atraso suavemente ao longo de {@code ALCANCE}.
     */
    public static double tempoVisual(double t, double desde, int forca) {
        int n = f(forca);
        double parada = PARADA[n];
        // The negated test also returns t for NaN as well as for negative values.
        if (!(desde >= 0) || desde >= parada + ALCANCE) return t;
        if (desde < parada) return t - desde;
        // At desde = parada the delay is the whole freeze, and it reaches 0 at parada + ALCANCE
        // with no jump. For MEDIO at desde 0.16, ss(0.5) = 0.5 leaves a 0.03 s delay.
        return t - parada * (1 - ss((desde - parada) / ALCANCE));
    }

    // ---------- flash e reação ----------

    public static double flash(double t, int forca) {
        int n = f(forca);
        double dur = FLASH[n];
        if (!(t >= 0) || t > dur) return 0;
        double sobe = 0.03;
        // The flash stays at 1 for the first 30 ms and then falls smoothly to 0 at dur.
        return t < sobe ? 1 : 1 - ss((t - sobe) / (dur - sobe));
    }

    /** Curva da reação curta: sobe rápido e volta suave a zero. */
    static double reacao(double t, int forca) {
        int n = f(forca);
        double dur = REACAO[n];
        if (!(t >= 0) || t > dur) return 0;
        double sobe = 0.04;
        return t < sobe ? ss(t / sobe) : 1 - ss((t - sobe) / (dur - sobe));
    }

    public static double recuo(double t, int forca) {
        return RECUO[f(forca)] * reacao(t, forca);
    }

    public static double inclina(double t, int forca) {
        return INCLINA[f(forca)] * reacao(t, forca);
    }

    public static float[] tranco(int forca) {
        // This returns the table row itself; changing it changes the tranco for every caller.
        return TRANCO[f(forca)];
    }

    /** Preenche a cor do flash em {@code rgbOut} e devolve a intensidade do clarão. */
    public static double clarao(double t, int forca, double[] rgbOut) {
        int n = f(forca);
        double fl = flash(t, forca);
        // rgbOut needs at least three positions. For FORTE the red goes above 1 (1.05) at the
        // peak.
        rgbOut[0] = COR[n][0] * fl;
        rgbOut[1] = COR[n][1] * fl;
        rgbOut[2] = COR[n][2] * fl;
        return LEVANTA[n] * fl;
    }

    // ---------- barra ----------

    public static double barra(double t) {
        return !(t >= 0) || t > BARRA_S ? 0 : 1 - ss(t / BARRA_S);
    }

    /** Pisca curto do rastro (quatro ciclos) enquanto a barra dura. */
    public static double rastroPisca(double t) {
        return !(t >= 0) || t > BARRA_S ? 0 : 0.5 + 0.5 * Math.cos(t / BARRA_S * Math.PI * 8);
    }

    public static double vinheta(double t, double combo, boolean perfeito) {
        if (!(t >= 0) || t > VINHETA_S) return 0;
        // Intensity is 0.35 + 2·combo, kept within 0.35..1, so combo 0.2 gives 0.75 and 0.325 or
        // more gives 1. Perfeito halves it.
        double vivo = Math.max(0.35, Math.min(1, 0.35 + Math.max(0, combo) * 2.0))
                * (perfeito ? 0.5 : 1);
        return vivo * (t < 0.05 ? 1 : 1 - ss((t - 0.05) / (VINHETA_S - 0.05)));
    }

    // ---------- número ----------

    /** Fração como porcentagem negativa, nunca abaixo de 1%; vazio para valores desprezíveis. */
    public static String numero(double graus) {
        if (!(graus > 0.0005)) return "";
        // For example, 0.123 gives "-12%", and 0.004 rounds to 0 but is raised to "-1%".
        long r = Math.max(1, Math.round(graus * 100));
        return "-" + r + "%";
    }

    /**
     * Sinal da inclinação a partir do cosseno entre o ataque e o recuo: perto de perpendicular
     * devolve o cosseno negado, senão só o sinal negado; -1 quando algum vetor é nulo.
     */
    public static double sinalInclina(double ataqueX, double ataqueY, double recuoX, double recuoY) {
        double n = Math.hypot(recuoX, recuoY);
        double m = Math.hypot(ataqueX, ataqueY);
        if (n < 1e-6 || m < 1e-6) return -1;
        double cos = (ataqueX * recuoX + ataqueY * recuoY) / (n * m);
        // Cos 0.2 returns -0.2 and cos 0.8 returns -1.0, so the output is always within -1..1.
        return Math.abs(cos) < 0.30 ? -cos : -Math.signum(cos);
    }
}
