package com.dragonminez.champions.esferas.porunga;

/**
 * Estado da cena pelo tempo da música: as curvas e pulsos que o palco
 * inteiro obedece.
 */
public final class PorungaEstado {
    private PorungaEstado() {}

    // Marcas da cena, em segundos.
    public static final float ADEUS = 7.6f;
    public static final float ADEUS_INTERROMPIDO = 4.4f;
    public static final float INSPIRA = 12.06f;
    public static final float FURA = 12.530001f;

    /** Estado da cena num instante. */
    public record Estado(
            float t,
            float tAdeus, boolean adeus, boolean interrompido,
            float escuro, float sol1, float sol2, float sol3,
            float nuvens, float raios, float forma, float revela,
            float calor, float olhos, float racha, float nevoa,
            float pulso, float tremor, float flash, float luzAdeus,
            float ceuVolta, float feixe) {

        /** Intensidade do sol de índice {@code par}. */
        public float sol(int par) {
            // Any index other than 0 or 1 returns sol3.
            return par == 0 ? sol1 : par == 1 ? sol2 : sol3;
        }

        /** Brilho do núcleo. */
        public float luz() {
            // During the goodbye, revela falls from 1.02 to -0.02, so the core goes from 0 to 1;
            // for example, revela 0.5 gives 0.5.
            return adeus ? Math.max(0f, 1f - Math.max(0f, revela))
                    : forma > 0f ? 1f : 0f;
        }
    }

    /** Interpolação suave entre marcas — passa por todas. */
    public static float curva(float[][] c, float t) {
        // Marks must be in ascending time order; the first and last values hold outside the range.
        if (t <= c[0][0]) return c[0][1];
        int n = c.length;
        if (t >= c[n - 1][0]) return c[n - 1][1];
        int i = 0;
        while (t > c[i + 1][0]) i++;
        float s = (t - c[i][0]) / (c[i + 1][0] - c[i][0]);
        // Smoothstep gives zero slope at every mark, so the value eases in and out of each one; s
        // = 0.25 gives 0.156.
        s = s * s * (3f - 2f * s);
        return c[i][1] + (c[i + 1][1] - c[i][1]) * s;
    }

    /**
     * Interpolação de Hermite com tangentes de Fritsch-Carlson — passa por
     * todas as marcas, sem overshoot: a curva nunca inventa um vale ou pico
     * que as marcas não pedem.
     */
    public static float curvaLisa(float[][] c, float t) {
        // Tangents are rebuilt on every call, so the cost grows with the number of marks.
        int n = c.length;
        if (t <= c[0][0]) return c[0][1];
        if (t >= c[n - 1][0]) return c[n - 1][1];
        float[] d = new float[n - 1];   // inclinação de cada trecho
        float[] m = new float[n];       // inclinação em cada marca
        for (int k = 0; k < n - 1; k++) {
            d[k] = (c[k + 1][1] - c[k][1]) / (c[k + 1][0] - c[k][0]);
        }
        m[0] = d[0];
        m[n - 1] = d[n - 2];
        for (int k = 1; k < n - 1; k++) {
            // Trecho plano ou mudança de sentido aqui: tangente zero.
            m[k] = (d[k - 1] * d[k]) <= 0f ? 0f : (d[k - 1] + d[k]) / 2f;
        }
        // Fritsch-Carlson: limita as tangentes para manter a curva monótona.
        for (int k = 0; k < n - 1; k++) {
            // A flat segment forces zero tangents at both ends, so it stays exactly flat.
            if (d[k] == 0f) {
                m[k] = 0f;
                m[k + 1] = 0f;
                continue;
            }
            float a = m[k] / d[k];
            float b2 = m[k + 1] / d[k];
            float h2 = a * a + b2 * b2;
            // Tangent ratios outside the radius-3 circle are scaled back onto it; a = b = 3 gives
            // h2 = 18, and both become about 2.12.
            if (h2 > 9f) {
                float corre = 3f / (float) Math.sqrt(h2);
                m[k] = corre * a * d[k];
                m[k + 1] = corre * b2 * d[k];
            }
        }
        int i = 0;
        while (t > c[i + 1][0]) i++;
        float h = c[i + 1][0] - c[i][0];
        float s = (t - c[i][0]) / h, s2 = s * s, s3 = s2 * s;
        // At s = 0 this yields c[i][1], and at s = 1 it yields c[i+1][1].
        return (2f * s3 - 3f * s2 + 1f) * c[i][1]
                + (s3 - 2f * s2 + s) * h * m[i]
                + (-2f * s3 + 3f * s2) * c[i + 1][1]
                + (s3 - s2) * h * m[i + 1];
    }

    /** 0→1 suavizado entre duas marcas. */
    public static float suave(float a, float b, float t) {
        // Requires b > a; t before a gives 0 and t after b gives 1.
        float u = Math.max(0f, Math.min(1f, (t - a) / (b - a)));
        return u * u * (3f - 2f * u);
    }

    // Brilho de cada um dos três sóis: cai depois da sua marca, com um breve pico nela.
    static float sol(int par, float t) {
        // The marks match the three strong pulses in PULSOS. The spike peaks at p + 0.08 while the
        // fade has barely begun, so the value reaches about 1.35 there.
        float p = par == 0 ? 0.78f : par == 1 ? 2.93f : 5.88f;
        return Math.max(0f, 1f - suave(p + 0.05f, p + 0.95f, t)
                + 0.35f * Math.max(0f, 1f - Math.abs(t - p - 0.08f) / 0.12f));
    }

    // Pulsos: {instante, força, decaimento}.
    static final float[][] PULSOS = {
        {0.78f, 1.00f, 3.2f},
        {1.565f, 0.35f, 3.6f},
        {2.058f, 0.45f, 3.6f},
        {2.93f, 1.00f, 3.2f},
        {4.033f, 0.35f, 3.6f},
        {4.526f, 0.45f, 3.6f},
        {5.02f, 0.50f, 4.0f},
        {5.514f, 0.60f, 4.4f},
        {5.88f, 1.25f, 2.8f},
        {8.475f, 0.45f, 2.45f},
        {9.462f, 0.50f, 2.45f},
        {10.450f, 0.60f, 4.9f},
        {10.943f, 0.65f, 4.9f},
        {11.437f, 0.72f, 9.7f},
        {11.684f, 0.78f, 9.7f},
        {11.930f, 0.85f, 15.0f},
        {12.054f, 0.90f, 15.0f},
        {12.177f, 0.95f, 14.0f},
        {12.35f, 1.00f, 3.0f},
        {20.763f, 1.00f, 3.2f},
    };

    /** Maior pulso ativo no instante t. */
    public static float pulso(float t) {
        // The old route uses its own five uniform pulses.
        if (PorungaFx.antigo) return pulsoAntigo(t);
        float v = 0f;
        for (float[] q : PULSOS) {
            float d = t - q[0];
            // The window ends at 1.4 s, where exp(-1.4 * 3.2) is already about 0.011. The attack
            // ramps over 35 ms, and overlapping pulses take the maximum rather than the sum.
            if (d < 0f || d >= 1.4f) continue;
            float env = (float) Math.exp(-d * q[2]);
            v = Math.max(v, q[1] * env * Math.min(1f, d / 0.035f));
        }
        return v;
    }

    /** Pulsos da versão antiga da cena. */
    private static float pulsoAntigo(float t) {
        float v = 0f;
        for (float p : new float[] {0.78f, 2.93f, 5.88f, 12.35f, 20.763f}) {
            float d = t - p;
            if (d < 0f || d >= 1.2f) continue;
            v = Math.max(v, (float) Math.exp(-d * 3.2f) * Math.min(1f, d / 0.04f));
        }
        return v;
    }

    // Tamanho das bolas: {instante, tamanho}.
    static final float[][] BOLAS = {
        {0f,    0.12f},
        {0.5f,  0.30f},
        {0.78f, 0.42f},
        {2.93f, 0.56f},
        {5.880f, 0.82f},
        {6.7000003f, 0.58f},
        {8.60f, 0.60f},
        {10.45f, 0.72f},
        {11.93f, 0.95f},
        {12.06f, 1.00f},
        {12.35f, 1.30f},
        {13.55f, 0.90f},
        {999f,  0.90f},
    };

    /** Tamanho das bolas pelo tempo editado. */
    public static float bolas(float t) {
        return curva(BOLAS, t);
    }

    /** Carga do tufo: cresce de 8.3s até INSPIRA e some logo depois do impacto. */
    public static float carga(float t) {
        // 3.76 s is INSPIRA minus 8.3, so the quadratic charge reaches 1 exactly at INSPIRA; at
        // 10.18 s it is 0.25.
        float volta = Math.max(0f, Math.min(1f, (t - 8.3f) / 3.7600002f));
        return volta * volta * (1f - suave(12.35f, 12.8f, t));
    }

    /** Contração antes do impacto: 0→1 entre INSPIRA e 12.35s, zero fora disso. */
    public static float contrai(float t) {
        // 0.29 s is 12.35 minus INSPIRA. The cubic ease-in ends just under 1 and drops to 0 at the
        // impact.
        if (t < 12.06f || t >= 12.35f) return 0f;
        float u = (t - 12.06f) / 0.28999996f;
        return u * u * u;
    }

    /** Impacto em 12.35s: subida rápida e decaimento exponencial. */
    public static float impacto(float t) {
        float d = t - 12.35f;
        if (d < 0f || d > 1.2f) return 0f;
        // A 20 ms linear rise; at d = 0.02 the value is about 0.88. It is cut at 1.2 s, where the
        // exponential is below 0.001.
        return Math.min(1f, d / 0.02f) * (float) Math.exp(-d * 6.5f);
    }

    // Chutes de câmera: {instante, eixo 1, eixo 2, eixo 3, fov}.
    static final float[][] CHUTES = {
        {12.35f, -2.6f, 0.7f, 1.1f, 3.0f},
    };

    /** Solavanco da câmera nos três eixos; zero se reduzido ou na rota antiga. */
    public static float[] chute(float t, boolean reduzido) {
        if (reduzido || PorungaFx.antigo) return new float[] {0f, 0f, 0f};
        float p = 0f, y = 0f, r = 0f;
        for (float[] k : CHUTES) {
            float d = t - k[0];
            // At 0.9 s the spring tail exp(-0.9 / 0.17) is about 0.005.
            if (d < 0f || d > 0.90f) continue;
            float m = mola(d);
            p += k[1] * m;
            y += k[2] * m * 0.8f;
            // Roll reads the spring 30 ms further along, putting it out of phase with pitch and
            // yaw; yaw is also scaled to 80 %.
            r += k[3] * mola(d + 0.03f);
        }
        return new float[] {p, y, r};
    }

    /**
     * FOV dos chutes: entrada rápida, volta lenta. Reduzido ou rota antiga: zero.
     */
    public static float chuteFov(float t, boolean reduzido) {
        if (reduzido || PorungaFx.antigo) return 0f;
        float f = 0f;
        for (float[] k : CHUTES) {
            float d = t - k[0];
            if (d < 0f || d > 0.90f) continue;
            float entrada = 1f - (float) Math.exp(-d / 0.014f);
            float cauda = (float) Math.exp(-d / 0.090f);
            f += k[4] * entrada * cauda;
        }
        return f;
    }

    /** Resposta da mola: entrada rápida, oscilação amortecida. */
    private static float mola(float d) {
        float entrada = 1f - (float) Math.exp(-d / 0.012f);
        float cauda = (float) Math.exp(-d / 0.170f);
        // 2.8 oscillations per second; the first sign change comes at about 89 ms.
        float ressalto = (float) Math.cos(Math.PI * 5.6f * d);
        return entrada * cauda * ressalto;
    }

    // Tremor: {instante, intensidade}.
    static final float[][] TREMOR = {
        {0.000f, 0.00f},{5.880f, 0.00f},
        {5.9300003f, 0.35f},{6.580f, 0.04f},
        {12.020f, 0.05f},
        {12.330f, 0.20f},{12.380f, 1.15f},{12.800f, 0.55f},
        {14.750f, 0.15f},
        {16.374f, 0.12f},{16.424f, 0.42f},{17.174f, 0.12f},
        {20.763f, 0.12f},{20.813f, 0.45f},
        {21.363f, 0.20f},{22.405f, 0.25f},
        {23.723f, 0.30f},{24.128f, 0.35f},{24.178f, 0.90f},{24.828001f, 0.50f},
        {25.653f, 0.45f},{25.693f, 0.95f},{26.353f, 0.22f},{28.611f, 0.32f},
        {29.211f, 0.30f},{29.251001f, 0.95f},
        {30.011f, 0.12f},{32.600f, 0.10f},
        {32.640f, 0.65f},{33.199997f, 0.06f},
        {41.584f, 0.06f},{41.624f, 1.00f},
        {42.184f, 0.65f},{44.184f, 0.40f},
        {44.400f, 0.10f},{44.886f, 0.03f},{57.500f, 0.00f},
    };

    // Clarão: {instante, intensidade}.
    static final float[][] FLASH = {
        {5.860f, 0.00f},{5.9100003f, 0.14f},{6.330f, 0.00f},
        {12.340f, 0.00f},{12.375f, 0.12f},{12.550f, 0.03f},{12.850f, 0.00f},
        {23.803f, 0.00f},{23.862999f, 0.10f},{24.078001f, 0.02f},{24.158f, 0.15f},{24.578001f, 0.00f},
        {29.191f, 0.00f},{29.241001f, 0.16f},{29.611f, 0.00f},
        {32.579998f, 0.00f},{32.629997f, 0.12f},{32.949997f, 0.00f},
        {41.564f, 0.00f},{41.614f, 0.20f},{42.084f, 0.00f},
    };

    private static float tremor(float t) {
        // Rota antiga: usa a curva antiga até 16.374s, depois a normal.
        if (PorungaFx.antigo && t < 16.374f) return curva(TREMOR_ANTIGO, t);
        return curva(TREMOR, t);
    }

    private static float flash(float t) {
        // Both tables are 0 at 23.723 s, so the switch is seamless.
        if (PorungaFx.antigo && t < 23.723f) return curva(FLASH_ANTIGO, t);
        return curva(FLASH, t);
    }

    private static final float[][] TREMOR_ANTIGO = {
        {0.000f, 0.00f}, {5.880f, 0.00f},
        {5.9300003f, 0.35f}, {6.580f, 0.04f},
        {12.350f, 0.04f},
        {12.400001f, 1.00f},
        {12.950001f, 0.45f},
        {14.750f, 0.15f},
        {16.374f, 0.12f},
    };
    private static final float[][] FLASH_ANTIGO = {
        {5.860f, 0.00f}, {5.9100003f, 0.14f}, {6.330f, 0.00f},
        {12.330f, 0.00f}, {12.380f, 0.22f}, {12.850f, 0.00f},
        {23.803f, 0.00f},
    };

    /** Estado completo da cena no instante t; tAdeus negativo enquanto não há despedida. */
    public static Estado estado(float t, float tAdeus, boolean interrompido, float ceuVolta, boolean reduzido) {
        // Any negative tAdeus means no goodbye; it is normalised to -1 in the result.
        boolean adeus = tAdeus >= 0f;
        float escuro = curva(PorungaRoteiroGerado.CURVA_ESCURO, t);
        float nuvens = curva(PorungaRoteiroGerado.CURVA_NUVENS, t);
        float raios = curva(PorungaRoteiroGerado.CURVA_RAIOS, t) * (reduzido ? 0.4f : 1f);
        float forma = curvaLisa(PorungaRoteiroGerado.CURVA_FORMA, t);
        float feixe = curva(PorungaRoteiroGerado.CURVA_FEIXE, t);
        float revela = curva(PorungaRoteiroGerado.CURVA_REVELA, t);
        float calor = curva(PorungaRoteiroGerado.CURVA_CALOR, t);
        float olhos = curva(PorungaRoteiroGerado.CURVA_OLHOS, t);
        float racha = curva(PorungaRoteiroGerado.CURVA_RACHA_ROSTO, t);
        float nevoa = curva(PorungaRoteiroGerado.CURVA_NEVOA, t);
        float s1 = sol(0, t), s2 = sol(1, t), s3 = sol(2, t);
        float luzAdeus = 0f, volta = 0f;
        if (adeus) {
            // Despedida: a luz sobe, a forma encolhe e o céu volta ao normal.
            float entra = interrompido ? 0f : 3.4f;
            luzAdeus = suave(entra, entra + 0.8f, tAdeus);
            revela = 1.02f * (1f - luzAdeus) - 0.02f * luzAdeus;
            float encolhe = interrompido ? 0.6f : 3.6f;
            float some = interrompido ? 4.2f : 7.4f;
            // Form goes from 1.01 down to -0.03, so any forma > 0 test sees it gone by the end.
            forma = 1.01f - 1.04f * suave(encolhe, some, tAdeus);
            // Interrompido: os olhos apagam logo; senão piscam em 1.0s e 2.2s antes de apagar.
            olhos = interrompido ? 0.8f * (1f - suave(0f, 0.6f, tAdeus))
                    : (0.8f + 1.2f * Math.max(0f, 1f - Math.abs(tAdeus - 1.0f) / 0.25f)
                            + 1.2f * Math.max(0f, 1f - Math.abs(tAdeus - 2.2f) / 0.25f))
                            * (1f - suave(3.6f, 4.6f, tAdeus));
            calor = 0.4f * luzAdeus * (1f - suave(encolhe, some, tAdeus));
            racha = 0f;
            // Rays fade to zero over the first 3 s of the goodbye.
            raios *= Math.max(0f, 1f - tAdeus / 3f);
            feixe = 0f;
            nevoa *= 1f - suave(some - 0.4f, some + 0.4f, tAdeus);
            // ceuVolta is the goodbye time at which the sky starts returning over 2.6 s; the suns
            // come back 0.5 s apart.
            volta = suave(ceuVolta, ceuVolta + 2.6f, tAdeus);
            escuro *= 1f - volta;
            nuvens *= 1f - 0.85f * volta;
            s1 = suave(ceuVolta, ceuVolta + 0.7f, tAdeus);
            s2 = suave(ceuVolta + 0.5f, ceuVolta + 1.2f, tAdeus);
            s3 = suave(ceuVolta + 1.0f, ceuVolta + 1.7f, tAdeus);
        }
        // Tremor fades over the goodbye's first second and flash is cut entirely; reduzido zeroes
        // both, and the pulse is left as is.
        return new Estado(t, adeus ? tAdeus : -1f, adeus, interrompido, escuro,
                s1, s2, s3, nuvens, raios, forma, revela, calor, olhos, racha, nevoa,
                pulso(t), reduzido ? 0f : tremor(t) * (adeus ? Math.max(0f, 1f - tAdeus) : 1f),
                reduzido ? 0f : flash(t) * (adeus ? 0 : 1), luzAdeus, volta, feixe);
    }
}
