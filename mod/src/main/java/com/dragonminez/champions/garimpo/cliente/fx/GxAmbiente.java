/*
 * Keeps target ambient values for each climate and blends from what is showing toward the newly
 * requested one. pedir samples the live blend into the start snapshot, loads the new targets, and
 * records the start time and duration. amostra turns elapsed time into a smoothstep weight and
 * mixes start and target into one reused output. Because a request starts from the live sample,
 * switching climate in the middle of a fade continues without a jump.
 */
package com.dragonminez.champions.garimpo.cliente.fx;

/**
 * Valores de ambiente de cada clima e a transicao suave entre eles.
 */
public final class GxAmbiente {

    public enum Clima {
        ESPACO, TREGUA, DISPUTA, KATCHIN, ERUPCAO, DESABAMENTO
    }

    /**
     * O vetor do ambiente: todos os canais que sobem e descem juntos na
     * transicao entre climas.
     */
    public static final class Valor {
        /**
         * These initializers are the baseline that alvo starts from, so a channel a climate does
         * not override, such as every colour in DISPUTA, keeps these values.
         */
        public float brilhoCeu = 1f;
        public float faixa = 0.5f;
        public float katchinCeu = 0.4f, luzCai = 0f;
        /**
         * The arrays are final and have three components each, and misturar and set write into
         * them in place.
         */
        public final float[] tinta = {1, 1, 1}, sol = {1.15f, 1.08f, 1f};
        public final float[] ambC = {0.16f, 0.2f, 0.32f}, ambB = {0.22f, 0.13f, 0.07f};
        public final float[] nevoa = {0.05f, 0.06f, 0.1f};
        public float nevoaIni = 150f, nevoaFim = 700f;
        public float poeira = 0.4f, brasas = 0.2f;
        public float cascatas = 0.3f, raios = 0.1f, nucleo = 0.6f, tremor = 0f;
        public final float[] poeiraA = {0.75f, 0.68f, 0.6f}, poeiraB = {0.55f, 0.7f, 0.95f};
        public float fecha = 0f;

        /**
         * With both ends equal to o, every lerp returns o's value whatever the weight, so this is
         * a plain copy, and it still works when o is this object.
         */
        void copiar(Valor o) {
            misturar(o, o, 0f);
        }

        /**
         * t is not clamped here; amostra keeps it in 0..1. For example, katchinCeu going from 0.4
         * to 1 at t = 0.5 gives 0.7.
         */
        void misturar(Valor de, Valor para, float t) {
            brilhoCeu = lerp(de.brilhoCeu, para.brilhoCeu, t);
            faixa = lerp(de.faixa, para.faixa, t);
            katchinCeu = lerp(de.katchinCeu, para.katchinCeu, t);
            luzCai = lerp(de.luzCai, para.luzCai, t);
            nevoaIni = lerp(de.nevoaIni, para.nevoaIni, t);
            nevoaFim = lerp(de.nevoaFim, para.nevoaFim, t);
            poeira = lerp(de.poeira, para.poeira, t);
            brasas = lerp(de.brasas, para.brasas, t);
            cascatas = lerp(de.cascatas, para.cascatas, t);
            raios = lerp(de.raios, para.raios, t);
            nucleo = lerp(de.nucleo, para.nucleo, t);
            tremor = lerp(de.tremor, para.tremor, t);
            fecha = lerp(de.fecha, para.fecha, t);
            for (int i = 0; i < 3; i++) {
                tinta[i] = lerp(de.tinta[i], para.tinta[i], t);
                sol[i] = lerp(de.sol[i], para.sol[i], t);
                ambC[i] = lerp(de.ambC[i], para.ambC[i], t);
                ambB[i] = lerp(de.ambB[i], para.ambB[i], t);
                nevoa[i] = lerp(de.nevoa[i], para.nevoa[i], t);
                poeiraA[i] = lerp(de.poeiraA[i], para.poeiraA[i], t);
                poeiraB[i] = lerp(de.poeiraB[i], para.poeiraB[i], t);
            }
        }

        private static float lerp(float a, float b, float k) {
            return a + (b - a) * k;
        }
    }

    /** Os valores-alvo de cada clima. */
    public static Valor alvo(Clima c) {
        // Starts from a fresh Valor with the default values and overrides only what the climate
        // changes, so each call returns an independent object.
        Valor v = new Valor();
        switch (c) {
            case ESPACO -> {
                v.nucleo = 0f;
                v.poeira = 0f;
                v.brasas = 0f;
                v.cascatas = 0f;
                v.raios = 0f;
                v.katchinCeu = 0f;
                v.faixa = 0f;
            } // o vazio nao tem veios, poeira, faisca: so o ceu
            case TREGUA -> {
                set(v.tinta, 0.86f, 0.96f, 1.12f);
                v.katchinCeu = 0.28f;
                v.nucleo = 0.45f;
                v.poeira = 0.35f;
                v.brasas = 0.12f;
                v.cascatas = 0.18f;
                v.raios = 0.04f;
                set(v.sol, 1.05f, 1.06f, 1.12f);
                set(v.ambB, 0.16f, 0.11f, 0.08f);
            }
            case DISPUTA -> {
                v.katchinCeu = 0.45f;
                v.nucleo = 0.65f;
                v.poeira = 0.5f;
                v.brasas = 0.3f;
                v.cascatas = 0.4f;
                v.raios = 0.12f;
            }
            case KATCHIN -> {
                set(v.tinta, 1.12f, 0.96f, 0.86f);
                v.katchinCeu = 1f;
                v.nucleo = 1.35f;
                v.poeira = 0.55f;
                v.brasas = 0.85f;
                v.cascatas = 0.6f;
                v.raios = 0.3f;
                set(v.ambB, 0.42f, 0.2f, 0.07f);
                set(v.poeiraA, 1.0f, 0.62f, 0.3f);
            }
            case ERUPCAO -> {
                set(v.tinta, 1.16f, 0.9f, 0.8f);
                v.katchinCeu = 0.85f;
                v.nucleo = 1.1f;
                v.poeira = 0.65f;
                v.brasas = 1.0f;
                v.cascatas = 1.0f;
                v.raios = 0.5f;
                v.tremor = 0.08f;
                set(v.ambB, 0.38f, 0.17f, 0.06f);
                set(v.poeiraA, 1.0f, 0.55f, 0.25f);
                set(v.nevoa, 0.08f, 0.05f, 0.05f);
            }
            case DESABAMENTO -> {
                set(v.tinta, 1.2f, 0.78f, 0.68f);
                v.brilhoCeu = 0.8f;
                v.katchinCeu = 0.9f;
                v.nucleo = 0.95f;
                v.luzCai = 0.5f;
                v.poeira = 1.0f;
                v.brasas = 0.9f;
                v.cascatas = 1.0f;
                v.raios = 0.7f;
                v.tremor = 0.25f;
                v.fecha = 1f;
                set(v.sol, 0.7f, 0.55f, 0.48f);
                set(v.ambC, 0.12f, 0.1f, 0.14f);
                set(v.ambB, 0.4f, 0.16f, 0.06f);
                set(v.nevoa, 0.12f, 0.07f, 0.05f);
                v.nevoaIni = 50f;
                v.nevoaFim = 300f;
                set(v.poeiraA, 0.95f, 0.6f, 0.35f);
                set(v.poeiraB, 0.8f, 0.45f, 0.3f);
            }
        }
        return v;
    }

    private static void set(float[] v, float r, float g, float b) {
        v[0] = r;
        v[1] = g;
        v[2] = b;
    }

    /**
     * de is where the fade starts, para is the current target, and agora is the buffer that
     * amostra overwrites and returns.
     */
    private final Valor de = new Valor(), para = new Valor(), agora = new Valor();
    /**
     * This is the last climate requested, and during a fade agora still shows part of the old one.
     */
    private Clima clima = Clima.ESPACO;
    /**
     * fadeMs starts at 0, so before any request amostra yields the ESPACO targets straight away.
     */
    private long inicioMs, fadeMs;
    public static final float NEVOA_TERRENO = 0.82f;

    public GxAmbiente() {
        de.copiar(alvo(Clima.ESPACO));
        para.copiar(de);
        agora.copiar(de);
    }

    public Clima clima() {
        return clima;
    }

    /** Pede a transicao ate o clima novo; sem mudanca, nao mexe no relogio. */
    public void pedir(Clima c, long fadeMs, long agoraMs) {
        // Asking for the same climate again, for example every frame, must not restart the fade.
        if (c == clima)
            return;
        // The live sample has to be taken before para and the timing change, because it is
        // computed from the old fade.
        copiarPara(agora, agoraMs);
        de.copiar(agora);
        para.copiar(alvo(c));
        clima = c;
        inicioMs = agoraMs;
        // A negative duration becomes 0, which makes amostra jump straight to the target.
        this.fadeMs = Math.max(0, fadeMs);
    }

    /** O ambiente no instante pedido, misturado com smoothstep cubica. */
    public Valor amostra(long agoraMs) {
        // This is the fraction of the fade that has elapsed, clamped to 0..1, so a time before
        // inicioMs gives the start and any time past the end gives the target.
        float k = fadeMs <= 0L ? 1f : Math.max(0f, Math.min(1f, (float) (agoraMs - inicioMs) / fadeMs));
        // Smoothstep eases both ends: k = 0.25 becomes 0.0625 * 2.5 = 0.15625, and k = 0.5 stays
        // 0.5.
        agora.misturar(de, para, k * k * (3f - 2f * k));
        // This is always the same instance and the next call changes it; copiarPara gives a copy
        // that stays fixed.
        return agora;
    }

    /** Copia a amostra do instante pedido para {@code out}. */
    public void copiarPara(Valor out, long agoraMs) {
        out.copiar(amostra(agoraMs));
    }

    /**
     * Fator de alcance pela distancia: 1 ate 0,86 do raio, caindo suave ate 0
     * em 1,05 do raio. Raio nao positivo da sempre 1.
     */
    public static double alcance(double d2, double raio) {
        if (raio <= 0)
            return 1;
        double norte = raio * 0.86, luz = raio * 1.05;
        // With raio 10, norte is 8.6 and luz is 10.5, so d2 = 9.55 gives t = 0.5.
        double t = (d2 - norte) / (luz - norte);
        double u = t < 0 ? 0 : (t > 1 ? 1 : t);
        // The clamped t is smoothed and then inverted, so u = 0.5 yields 0.5, anything below norte
        // gives 1, and anything past luz gives 0.
        return 1 - u * u * (3 - 2 * u);
    }

}
