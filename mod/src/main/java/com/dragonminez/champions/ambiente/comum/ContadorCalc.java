package com.dragonminez.champions.ambiente.comum;

/**
 * Regras puras do contador da placa. Sem Minecraft.
 *
 * <h3>Fases</h3>
 * <ul>
 *   <li><b>NORMAL</b> (restante > 60s).</li>
 *   <li><b>ULTIMO_MINUTO</b> (10s < restante <= 60s).</li>
 *   <li><b>FINAL</b> (0 < restante <= 10s).</li>
 *   <li><b>ZERO</b> (ate posZeroSegundos apos o zero, no minimo 1s).</li>
 *   <li><b>FIM</b> (alem disso).</li>
 * </ul>
 */
public final class ContadorCalc {

    private ContadorCalc() {
    }

    /** Janela final (s) em que o texto mostra so os segundos. */
    public static final int FINAL_S = 10;

    public enum Fase {NORMAL, ULTIMO_MINUTO, FINAL, ZERO, FIM}

    /** Segundos mostrados, arredondados pra cima (1..1000ms = 1, 1001..2000ms = 2);
        0 quando o restante ja acabou. */
    public static long segundos(long restanteMs) {
        if (restanteMs <= 0L) return 0L;
        // This rounds up, so 1001ms shows 2 and 1000ms shows 1.
        return (restanteMs + 999L) / 1000L;
    }

    /** Fase do contador conforme o restante. */
    public static Fase fase(long restanteMs, int posZeroSegundos) {
        if (restanteMs > 60_000L) return Fase.NORMAL;
        if (restanteMs > FINAL_S * 1000L) return Fase.ULTIMO_MINUTO;
        if (restanteMs > 0L) return Fase.FINAL;
        // Exactly 0 is already ZERO. A posZeroSegundos of 0 or less still gives 1s of ZERO.
        return -restanteMs < Math.max(1, posZeroSegundos) * 1000L ? Fase.ZERO : Fase.FIM;
    }

    /**
     * Texto na placa: "0" no zero, so os segundos ate {@link #FINAL_S}, e acima
     * disso {@code d:hh:mm:ss}, {@code h:mm:ss} ou {@code mm:ss}.
     */
    public static String texto(long restanteMs) {
        long s = segundos(restanteMs);
        if (s <= 0L) return "0";
        if (s <= FINAL_S) return Long.toString(s);
        // For example, 90061s gives "1:01:01:01".
        long d = s / 86400L, h = (s / 3600L) % 24L, m = (s / 60L) % 60L, x = s % 60L;
        if (d > 0L) return d + ":" + dois(h) + ":" + dois(m) + ":" + dois(x);
        // menos de 1 dia: sem o prefixo de dia
        if (s >= 3600L) return (s / 3600L) + ":" + dois(m) + ":" + dois(x);
        return dois(m) + ":" + dois(x);
    }

    /** Letras das casas visiveis ({@code d/h/m/s}) ou vazio ate {@link #FINAL_S}. */
    public static char[] unidades(long restanteMs) {
        long s = segundos(restanteMs);
        // The same thresholds as texto keep the letters lined up with the digit groups, and none
        // are shown at or below FINAL_S.
        if (s <= FINAL_S) return new char[0];
        if (s >= 86400L) return new char[]{'d', 'h', 'm', 's'};
        if (s >= 3600L) return new char[]{'h', 'm', 's'};
        return new char[]{'m', 's'};
    }

    static String dois(long v) {
        return v < 10L ? "0" + v : Long.toString(v);
    }

    /**
     * Intensidade dramatica 0..1: sobe nos ultimos 10s ate 1 no zero e, na janela
     * posZeroSegundos apos o zero, cai linearmente em 6s. 0 fora disso.
     */
    public static float drama(long restanteMs, int posZeroSegundos) {
        if (restanteMs <= 0L) {
            return -restanteMs < Math.max(1, posZeroSegundos) * 1000L
                    ? Math.max(0f, 1f - -restanteMs / 6000f)
                    : 0f;
        }
        if (restanteMs >= 10_000L) return 0f;
        float u = 1f - restanteMs / 10_000f;
        return u * u * (3f - 2f * u); // smoothstep: entra macio, fecha de vez no 0
    }

    /**
     * Pulso por segundo: 1,0 na troca de cada segundo inteiro, decaindo
     * exponencialmente ate a proxima. 0 depois do zero.
     */
    public static float pulso(long restanteMs) {
        if (restanteMs <= 0L) return 0f;
        long dentro = restanteMs % 1000L;
        // 2999ms gives desde 0.001, close to 1. 2300ms gives 0.7, about exp(-4.9) = 0.0074.
        float desde = (1000L - dentro) / 1000f; // tempo desde a ultima troca de segundo
        return (float) Math.exp(-desde * 7.0);
    }

    /**
     * Progresso da explosao apos o zero: 0 no zero, 1 ao fim de duracaoS.
     * NaN antes do zero.
     */
    public static float explosao(long restanteMs, float duracaoS) {
        if (restanteMs > 0L) return Float.NaN;
        // For example, 1000ms after zero with duracaoS 2 gives 0.5. The result is capped at 1.
        return Math.min(1f, -restanteMs / (duracaoS * 1000f));
    }
}
