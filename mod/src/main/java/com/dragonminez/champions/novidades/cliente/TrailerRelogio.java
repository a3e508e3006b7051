package com.dragonminez.champions.novidades.cliente;

import java.util.Locale;

/** Contas de tempo do trailer: origem do relógio, quadro do instante, barra do Shift e contagem regressiva. */
public final class TrailerRelogio {

    /* sem som, uma origem só é aceita acima deste valor */
    public static final long SOM_ESPERA_NS = 1_200_000_000L;

    public static final String MODELO_DIAS = "{d}d {h}h {m}m";

    private TrailerRelogio() {
    }

    /* com som, a origem é o início dele (nunca abaixo de 1); sem som, só vale uma origem acima da espera */
    public static long origem(boolean ambienteTef, long jogoInicioMs, long boot) {
        if (ambienteTef) return Math.max(1, jogoInicioMs);
        // Without sound, origins up to 1.2 s give 0, which tempo treats as having no origin.
        return boot > 1_200_000_000L ? boot : 0;
    }

    public static double tempo(long agoraNs, long origemNs) {
        // Returns 0 until an origin exists and has passed.
        return origemNs > 0 && agoraNs > origemNs ? (agoraNs - origemNs) / 1_000_000_000.0 : 0;
    }

    /* o quadro do instante: arredonda para baixo, limitado ao último quadro */
    public static int quadro(double tempoS, double fps, int totalQuadros) {
        if (tempoS <= 0 || fps <= 0 || totalQuadros <= 0) return 0;
        // The 1e-9 keeps a product like 2.9999999999 from flooring to 2. Example: 1.5 s at 30 fps
        // gives frame 45, clamped to totalQuadros - 1.
        return (int) Math.max(0, Math.min(totalQuadros - 1, (long) Math.floor(tempoS * fps + 1e-9)));
    }

    /* um quadro está atrasado se ficou mais de um quadro atrás do alvo */
    public static boolean atrasado(int quadroProntoIdx, int quadroAlvoIdx) {
        // Example: with target 10, frame 8 is late and frame 9 is not.
        return quadroProntoIdx < quadroAlvoIdx - 1;
    }

    /* fração do segurar, de 0 a 1 */
    public static float barra(boolean segurando, long segurarDesdeMs, long agoraMs, long tempoMs) {
        if (!segurando || tempoMs <= 0) return 0.0F;
        return (float) Math.max(0.0, Math.min(1.0, (agoraMs - segurarDesdeMs) / (double) tempoMs));
    }

    public static String contagem(long lancamentoMs, long agoraMs) {
        return contagem(lancamentoMs, agoraMs, MODELO_DIAS);
    }

    public static String contagem(long lancamentoMs, long agoraMs, String modelo) {
        // Past launch times clamp to 0 and show 00:00:00. Partial seconds are dropped.
        long s = Math.max(0, (lancamentoMs - agoraMs) / 1000);
        // Only strictly more than a day uses the template. 90061 s gives 1d 01h 01m, while exactly
        // 86400 gives 24:00:00.
        if (s > 86_400) {
            // A null template, or one without {d}, falls back to MODELO_DIAS.
            String m = modelo != null && modelo.contains("{d}") ? modelo : MODELO_DIAS;
            return m.replace("{d}", Long.toString(s / 86_400))
                    .replace("{h}", String.format(java.util.Locale.ROOT, "%02d", s / 3600 % 24))
                    .replace("{m}", String.format(java.util.Locale.ROOT, "%02d", s / 60 % 60));
        }
        return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d",
                s / 3600, s / 60 % 60, s % 60);
    }
}
