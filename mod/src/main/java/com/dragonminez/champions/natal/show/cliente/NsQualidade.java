package com.dragonminez.champions.natal.show.cliente;

import com.google.gson.JsonObject;

/**
 * Qualidade automatica dos efeitos do Natal Show: mede o tempo entre quadros e desce ou sobe o
 * grau com histerese, para nao tremer na linha de corte:
 * <ul>
 *   <li>DESCE quando o tempo medio por quadro passa do limiar de descida (36 ms no cheio,
 *       55 ms no medio) por 1,5 segundo;</li>
 *   <li>SOBE quando fica abaixo do limiar de subida (22 ms no medio, 33 ms no barato) por
 *       6 segundos.</li>
 * </ul>
 */
public final class NsQualidade {

    /** Graus do show. */
    public static final int BARATO = 0;
    public static final int MEDIO = 1;
    public static final int CHEIO = 2;

    /** Limiar de DESCIDA: tempo medio de quadro acima disto (ms). */
    public static final double DESCE_CHEIO_MS  = 36.0;  // cheio -> medio
    public static final double DESCE_MEDIO_MS  = 55.0;  // medio -> barato
    /** Limiar de SUBIDA (abaixo da descida, a histerese). */
    public static final double SOBE_MEDIO_MS   = 22.0;  // medio -> cheio
    public static final double SOBE_BARATO_MS  = 33.0;  // barato -> medio
    /** Tempos de sustentacao (segundos continuos acima/abaixo do limiar). */
    public static final double DESCE_S = 1.5;
    public static final double SOBE_S  = 6.0;

    private NsQualidade() { }

    /**
     * O medidor: recebe os intervalos entre quadros (ms) em {@link #passo(double)} e devolve o grau.
     */
    public static final class Medidor {
        private double media = 16.7;   // chute otimista inicial
        private double acima = 0.0;    // segundos contiguos acima do limiar de descida
        private double abaixo = 0.0;   // segundos contiguos abaixo do limiar de subida
        private int grau = CHEIO;

        /** Uma medida: o intervalo atual entre dois quadros, em ms. Devolve o grau decidido. */
        public int passo(double dtMs) {
            // The negated test also rejects NaN, zero and negative intervals.
            if (!(dtMs > 0)) return grau;          // sem medida valida
            dtMs = Math.min(dtMs, 250);            // um engasgo isolado nao pode dominar a media
            // media exponencial leve
            media += (dtMs - media) * 0.10;
            double dtSeg = dtMs / 1000.0;

            // Both thresholds depend on the current grade. At MEDIO, a mean between 22 and 55 ms
            // resets both counters, which forms the hysteresis band.
            double limiarDesce = grau == CHEIO ? DESCE_CHEIO_MS : DESCE_MEDIO_MS;
            double limiarSobe  = grau == BARATO ? SOBE_BARATO_MS : SOBE_MEDIO_MS;

            if (grau > BARATO && media > limiarDesce) {
                // Elapsed time is counted, not frames. At 50 ms per frame, 30 frames above the
                // threshold drop one grade.
                acima += dtSeg; abaixo = 0;
                // The grade moves one step per sustained period, and the counter restarts, so a
                // further drop needs another 1.5 s.
                if (acima >= DESCE_S) { grau--; acima = 0; }
            } else if (grau < CHEIO && media < limiarSobe) {
                abaixo += dtSeg; acima = 0;
                if (abaixo >= SOBE_S) { grau++; abaixo = 0; }
            } else {
                acima = 0; abaixo = 0;             // na zona boa: zera a contagem das duas pontas
            }
            return grau;
        }

        public int grau() { return grau; }

        /** Tempo medio corrente por quadro (ms). */
        public double mediaMs() { return media; }

        /** Volta ao chute otimista e ao grau cheio. */
        public void zerar() { media = 16.7; acima = 0; abaixo = 0; grau = CHEIO; }
    }

    /**
     * Precedencia: a property do cliente, depois {@code fx.qualidade} do estado do servidor, e o
     * medidor como padrao. Valores fora de 0-2 sao ignorados.
     */
    public static int escolher(int system, int jogoConfig, int medidor) {
        // system comes from the property, read once. It is -1 when absent or unparsable, so it
        // falls through.
        if (system >= BARATO && system <= CHEIO) return system;
        if (jogoConfig >= BARATO && jogoConfig <= CHEIO) return jogoConfig;
        // The meter is clamped to 0-2, so the result always lies in 0-2.
        return Math.max(BARATO, Math.min(CHEIO, medidor));
    }

    /**
     * Escala uma contagem pelo grau. Base positiva nunca cai a 0.
     */
    public static int escala(int base, int grau) {
        if (base <= 0) return 0;
        // Base 10 gives 10, 6 (ceil of 5.5) and 3 (ceil of 2.5), and base 1 stays 1. The 1e-6
        // keeps a product that floating point lands a hair above a whole number, such as 20 ×
        // 0.55, from rounding up.
        double fator = grau >= CHEIO ? 1.0 : grau == MEDIO ? 0.55 : 0.25;
        return grau >= CHEIO ? base : Math.max(1, (int) Math.ceil(base * fator - 1e-6));
    }

    /** Le um inteiro; -1 se ausente ou invalido. */
    static int inteiro(String s) {
        if (s == null) return -1;
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; }
    }

    /** Grau fixado pela property {@code dragonminez.champions.natalshow.qualidade}, lido uma vez. */
    private static final int CLIENTE =
            inteiro(System.getProperty("dragonminez.champions.natalshow.qualidade"));
    private static final Medidor MEDIDOR = new Medidor();
    private static long ultimoNs = 0L;
    /** O grau corrente, lido sem trava por quem desenha. */
    private static volatile int atual = CHEIO;

    /** Mede o quadro e atualiza o grau corrente. */
    public static void quadro() {
        long agora = System.nanoTime();
        // The first frame after start or zerar only records the time, because there is no interval
        // yet.
        if (ultimoNs != 0L) MEDIDOR.passo((agora - ultimoNs) / 1_000_000.0);
        ultimoNs = agora;
        // fx.qualidade do estado do servidor; -1 quando ausente
        int jogoConfig = -1;
        try {
            JsonObject e = NatalShowCliente.estadoCru();
            if (e.has("fx") && e.get("fx").isJsonObject()) {
                JsonObject fx = e.getAsJsonObject("fx");
                if (fx.has("qualidade") && fx.get("qualidade").isJsonPrimitive()
                        && fx.get("qualidade").getAsJsonPrimitive().isNumber()) {
                    jogoConfig = fx.get("qualidade").getAsInt();
                }
            }
        } catch (RuntimeException ignorado) { }
        // The meter keeps measuring even while a property or the server fixes the grade, so
        // dropping the override resumes from current conditions.
        atual = escolher(CLIENTE, jogoConfig, MEDIDOR.grau());
    }

    /** O medidor recomeca do chute otimista. */
    public static void zerar() {
        MEDIDOR.zerar();
        ultimoNs = 0L;
        // Without a property, the grade returns to full at once instead of waiting for the next
        // frame.
        atual = escolher(CLIENTE, -1, CHEIO);
    }

    /** O grau em vigor no show. */
    public static int grau() { return atual; }

    /** O tempo medio corrente por quadro (ms). */
    public static double mediaMs() { return MEDIDOR.mediaMs(); }

    /** Escala a contagem pelo grau em vigor. */
    public static int n(int base) { return escala(base, atual); }

    /**
     * Escolhe um valor por grau: barato, medio ou cheio.
     */
    public static int n(int baixo, int medio, int alto) {
        return atual >= CHEIO ? alto : atual == MEDIO ? medio : baixo;
    }
}
