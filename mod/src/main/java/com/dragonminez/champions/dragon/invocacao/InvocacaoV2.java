/*
 * Turns a time in seconds of the summoning clip into intensities for each visual element of the V2
 * sequence. Keyframe tables of {time, value} pairs are read by curva with smoothstep easing
 * between keys. estado gathers them all into one Estado record, scaled by the reduced flag and by
 * how long ago the farewell began. After the farewell, sky, rays, fog and bokeh fade on their own
 * timers, and the sky's fade start comes from EsferasLinhaTempo minus the mutable descontoPedra.
 * The switch combines the volatile forcar override with a system property, and sincronizarEsferas
 * copies its result into EsferasLinhaTempo.
 */
package com.dragonminez.champions.dragon.invocacao;

import com.dragonminez.champions.esferas.EsferasLinhaTempo;

/**
 * Sequência de invocação V2: curvas de intensidade por tempo do clip (em segundos).
 */
public final class InvocacaoV2 {

    /**
     * Interruptor da sequência V2. Padrão: ligado.
     * Pode ser desligado pela propriedade de sistema: -Ddragonminez.invocacao.v2=false
     */
    public static boolean ativa() {
        // The volatile field is read once into a local so the null check and the returned value
        // see the same override even if another thread changes it in between.
        Boolean f = forcar;
        // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
        // property value turns V2 off.
        return f != null ? f : Boolean.parseBoolean(System.getProperty("dragonminez.invocacao.v2", "true"));
    }

    /** Passa o instante do adeus para a linha do tempo das esferas (-1 quando a V2 está desligada). */
    public static void sincronizarEsferas() {
        EsferasLinhaTempo.adeusExterno = ativa() ? 3.5 : -1.0;
    }

    /**
     * Força ligado/desligado em tempo de execução; null segue a propriedade de sistema.
     */
    public static volatile Boolean forcar = null;
    /**
     * Only static members, so no instances are made.
     */
    private InvocacaoV2() {
    }

    /* ═════════════ MODELO COMPARTILHADO ═════════════ */

    public static final float CLIP_INICIO = 22.0f;
    public static final float CLIP_FIM = 42.0f;

    /** Duração do adeus, em segundos. */
    public static final float ADEUS = 3.5f;
    public static final float FORMA = 21.5f;

    public static final float BROTA = 22.3f;
    public static final float SOLTA = 22.9f;

    /**
     * Seconds after the farewell starts at which the sky begins to fade; for example, if
     * estouroDepoisDoAdeus returns 1.0 and descontoPedra is 0, this gives 3.5 + 1.0 = 4.5.
     */
    public static float ceuVoltaDepoisDoPedido() {
        return ADEUS + (float) EsferasLinhaTempo.estouroDepoisDoAdeus() - descontoPedra;
    }
    /** Desconto, em segundos, subtraído do instante em que o céu volta. */
    public static volatile float descontoPedra = 0f;
    /**
     * 58.757 is also the time of late keys in RAIOS, BOKEH, POEIRA and TREMOR.
     */
    public static final float FIM_ASSISTE = 58.757f;
    public static final float ENTRA_GESTO_ATE = 58.757f;
    /**
     * Pairs of {clip second, mapped value} in ascending time, read by v1.
     */
    private static final float[][] MAPA_V1 = {{22.0f, 2.211f}, {23.389f, 3.6f}, {34.989f, 15.2f}, {38.547f, 18.2f},
            {42.0f, 21.9f}};

    /**
     * Maps a clip time piecewise linearly through MAPA_V1 and extends with slope 1 outside it, so
     * t = 21 gives 1.211 and t = 43 gives 22.9. The segment from 23.389 to 34.989 also has slope
     * 1, so t = 30 gives 3.6 + 6.611 = 10.211.
     */
    public static float v1(float t) {
        if (t <= MAPA_V1[0][0]) return MAPA_V1[0][1] + (t - MAPA_V1[0][0]);
        for (int i = 0; i + 1 < MAPA_V1.length; i++) {
            if (t <= MAPA_V1[i + 1][0]) {
                return MAPA_V1[i][1] + (MAPA_V1[i + 1][1] - MAPA_V1[i][1])
                        * (t - MAPA_V1[i][0]) / (MAPA_V1[i + 1][0] - MAPA_V1[i][0]);
            }
        }
        return 21.9f + (t - 42.0f);
    }

    /**
     * Requires keys in ascending time and at least one key; times outside the keys hold the end
     * values. For ESCURO at t = 14.384 the segment is 13.284 to 15.484, so s = 0.5, eased 0.5,
     * giving 0.31.
     */
    public static float curva(float[][] c, float t) {
        if (t <= c[0][0]) return c[0][1];
        int n = c.length;
        if (t >= c[n - 1][0]) return c[n - 1][1];
        int i = 0;
        // Stops before the last key because the clamp above already handled t at or past it.
        while (t > c[i + 1][0]) {
            i++;
        }
        float s = (t - c[i][0]) / (c[i + 1][0] - c[i][0]);
        // Smoothstep makes each segment start and end with zero slope, so values ease in and out
        // of every key.
        float e = s * s * (3 - 2 * s);
        return c[i][1] + (c[i + 1][1] - c[i][1]) * e;
    }

    /**
     * Clamped smoothstep: 0 at or below a, 1 at or above b, 0.5 halfway.
     */
    public static float suave(float a, float b, float x) {
        float t = Math.max(0f, Math.min(1f, (x - a) / (b - a)));
        return t * t * (3 - 2 * t);
    }

    /* ═════════════ CURVAS V2 (segundos-clip → intensidade) ═════════════ */

    static final float[][] ESCURO = {{0f, 0f}, {13.284f, 0f}, {15.484f, .62f}, {18.336f, 1f}, {999f, 1f}};
    /**
     * Each curve lists {clip second, intensity} keys for curva; keys at 999 only hold the final
     * value, since curva already clamps past the last key.
     */
    static final float[][] NUVENS = {{0f, 0f}, {12.484f, 0f}, {17.936f, 1f}, {999f, 1f}};
    static final float[][] BOLAS = {{0f, .25f}, {2.9f, .62f}, {3.178f, 1.25f}, {4.078f, .85f}, {7.831f, .95f},
            {8.231f, 1.3f}, {9.431f, .9f}, {34.388f, .9f}, {34.988f, 1.25f}, {999f, 1.1f}};
    static final float[][] CLARAO_C = {{3.128f, 0f}, {3.258f, 1f}, {3.878f, .55f}, {5.705f, .12f}, {6.305f, 0f}};
    static final float[][] CONDENSA_C = {{5.4049997f, 0f}, {6.505f, .6f}, {8.181f, 1f}, {8.431f, 0f}};
    static final float[][] PILAR_C = {{8.2109995f, 0f}, {8.291f, 1f}, {21.5f, 1f}, {22.2f, .75f}, {23.05f, 0f}};
    static final float[][] PILAR_ALTURA = {{8.231f, 0f}, {8.581f, .18f}, {10.131f, 1f}, {999f, 1f}};
    static final float[][] NEVOA = {{21.5f, 0f}, {22.4f, 1f}, {27.343f, .45f}, {33.388f, .45f}, {34.788f, 1f}, {999f, 1f}};
    static final float[][] RAIOS = {{0f, 0f}, {15.810f, 0f}, {17.010f, .45f}, {18.336f, 1.15f}, {23.289f, .80f}, {23.589f, .75f}, {24.589f, .70f}, {30.093f, .55f}, {32.199997f, .50f}, {32.600f, 1.50f}, {33.399998f, .55f}, {36.020f, .30f}, {38.347f, .20f}, {38.547f, 1.40f}, {39.747f, .25f}, {58.757f, .18f}, {999f, .15f}};
    static final float[][] LIQUIDO = {{20.663f, 0f}, {22.463001f, 1f}, {999f, 1f}};
    static final float[][] CORPO_LUZ = {{21.450f, 0f}, {22.500f, 1f}, {999f, 1f}};
    static final float[][] CALOR = {{29.400f, 0f}, {31.200f, .70f}, {32.500f, 1f}, {33.100f, .85f}, {34.738f, .45f}, {35.488f, 0f}};
    static final float[][] BOKEH = {{29.300001f, 0f}, {30.800001f, 1f}, {36.020f, .80f}, {40.547f, .35f}, {58.757f, .15f}};
    static final float[][] BORDA = {{32.600f, 1f}, {36.020f, 1f}, {38.297f, .55f}, {38.897f, 0f}};
    static final float[][] OLHOS_C = {{36.870f, 0f}, {37.020f, 1.90f}, {37.720f, 1f}, {38.547f, 1f}, {38.667f, 1.70f}, {39.847f, .80f}, {999f, .70f}};
    static final float[][] CARTAO = {{40.167f, 0f}, {40.617f, 1f}, {43.198997f, 1f}, {43.698997f, 0f}};
    static final float[][] BARRAS = {{0f, 0f}, {.45f, 1f}, {999f, 1f}};
    static final float[][] POEIRA = {{5.505f, 0f}, {7.105f, .55f}, {8.231f, 1f}, {10.731f, .75f}, {38.547f, .60f}, {58.757f, .30f}, {999f, .30f}};
    static final float[][] TREMOR = {{0f, 0f}, {3.178f, 0f}, {3.218f, .45f}, {3.7779999f, .05f}, {8.231f, .05f}, {8.271f, 1f}, {9.831f, .18f}, {23.389f, .10f}, {23.429f, .60f}, {24.089f, .10f}, {32.600f, .10f}, {32.64f, .50f}, {33.199997f, .08f}, {34.988f, .10f}, {35.028f, .32f}, {35.488f, .05f}, {38.547f, .06f}, {38.587f, .70f}, {39.747f, .06f}, {58.757f, 0f}};
    static final float[][] FLASH = {{3.158f, 0f}, {3.208f, .26f}, {3.578f, 0f}, {8.2109995f, 0f}, {8.261f, .30f}, {8.731f, 0f}, {22.279999f, 0f}, {22.349998f, .16f}, {22.800f, 0f}, {32.579998f, 0f}, {32.629997f, .20f}, {32.949997f, 0f}, {38.527f, 0f}, {38.577f, .18f}, {38.997f, 0f}};
    static final float[][] VEU = {{32.550f, 0f}, {32.899998f, .75f}, {34.738f, .50f}, {35.587997f, .15f}, {36.020f, 0f}};

    /** Intensidade do véu no tempo t do clip. */
    public static float veu(float t) {
        return curva(VEU, t);
    }

    /**
     * Posição da câmera frontal: 2.0 antes de 32.6 s, leve recuo até 33.05 s e depois
     * avanço em duas fases (linear .15 + suavizada .85).
     */
    public static float frente(float t) {
        // The value drops from 2.0 to 1.03 at 32.6 s; the next two phases meet at 0.985 at 33.05
        // s.
        if (t < 32.600f) return 2.0f;
        if (t < 33.05f) return 1.03f - .045f * suave(32.600f, 33.05f, t);
        // u reaches 1 at 33.05 + 1.688 = 34.738 s, where the result settles at 0.985 - 1.03 =
        // -0.045.
        float u = Math.min(1f, (t - 33.05f) / 1.6879997f);
        return 0.985f - 1.03f * (.15f * u + .85f * u * u * (3 - 2 * u));
    }

    /** Intensidades dos elementos em cada t. */
    public record Estado(float t, float escuro, float nuvens, float bolas, float clarao,
                         float condensa, float pilar, float pilarAltura, float raios, float liquido, float corpoLuz,
                         float calor, float bokeh, float borda, float olhos,
                         float cartao, float barras, float poeira, float tremor, float flash,
                         boolean adeus, float tAdeus, float ceu, float nevoa, float frente) {
    }

    /**
     * tAdeus is seconds since the farewell began, negative when it has not begun; reduzido tones
     * down light effects and removes bokeh, tremor and flash.
     */
    public static Estado estado(float t, float tAdeus, boolean reduzido) {
        // Zero counts as started, so the farewell fades begin at tAdeus = 0.
        boolean adeus = tAdeus >= 0f;
        // Depois do adeus o céu se apaga em 2,6 s a partir do instante em que volta.
        float ceu = adeus ? 1f - suave(ceuVoltaDepoisDoPedido(), ceuVoltaDepoisDoPedido() + 2.6f, tAdeus) : 1f;
        // Darkness, clouds and, outside reduced mode, dust all follow the sky, so they clear
        // together after the farewell.
        float escuro = curva(ESCURO, t) * ceu;
        // Os raios diminuem até sumir nos 3 s seguintes ao adeus.
        float raios = curva(RAIOS, t) * (reduzido ? .40f : 1f)
                * (adeus ? Math.max(0f, 1f - tAdeus / 3.0f) : 1f);
        // A névoa some entre 3,1 e 3,9 s depois do adeus.
        float nevoa = curva(NEVOA, t) * (adeus ? 1f - suave(3.1f, 3.9f, tAdeus) : 1f);
        // In reduced mode dust is a fixed 30 percent and ignores the sky fade; the farewell locks
        // frente at 2.0 and fades bokeh over 2 s.
        return new Estado(t, escuro, curva(NUVENS, t) * ceu, curva(BOLAS, t),
                reduzido ? .50f * curva(CLARAO_C, t) : curva(CLARAO_C, t), curva(CONDENSA_C, t),
                curva(PILAR_C, t), curva(PILAR_ALTURA, t), raios, curva(LIQUIDO, t), curva(CORPO_LUZ, t), curva(CALOR, t),
                reduzido ? 0f : curva(BOKEH, t)
                        * (adeus ? Math.max(0f, 1f - tAdeus / 2.0f) : 1f),
                curva(BORDA, t),
                curva(OLHOS_C, t),
                curva(CARTAO, t), curva(BARRAS, t), reduzido ? .30f * curva(POEIRA, t) : curva(POEIRA, t) * ceu, reduzido ? 0f : curva(TREMOR, t),
                reduzido ? 0f : curva(FLASH, t),
                adeus, adeus ? tAdeus : -1f, ceu, nevoa, adeus ? 2.0f : frente(t));
    }

    /**
     * Sum of nothing: takes the strongest of four fixed pulses, each rising linearly over 0.04 s
     * and decaying quadratically to zero over 0.55 s. At t = 1.52 the pulse at 1.50 has d = 0.02,
     * giving 0.964 squared times 0.5, about 0.46.
     */
    public static float pulso(float t) {
        float v = 0f;
        for (float p : new float[]{.30f, 1.50f, 2.09f, 3.178f}) {
            float d = t - p;
            // Times before a pulse or 0.55 s or more after it add nothing, so the result is 0
            // outside all four windows.
            if (d >= 0f && d < .55f) {
                float k = 1f - d / .55f;
                v = Math.max(v, k * k * Math.min(1f, d / .04f));
            }
        }
        return v;
    }
}
