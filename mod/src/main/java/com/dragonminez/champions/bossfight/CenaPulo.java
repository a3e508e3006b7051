package com.dragonminez.champions.bossfight;

import com.dragonminez.champions.cutscene.CenaPulada;

/**
 * Lembra, por fase de boss, que a cena foi pulada. O pulo e guardado em {@link CenaPulada#CHAVES}
 * sob a chave {@code "boss:<fase>"} e expira depois de {@link #VALIDADE_MS}.
 */
public final class CenaPulo {

    static final int MAX = 16;

    /** Validade de um pulo gravado. */
    static final long VALIDADE_MS = 10L * 60L * 1000L;

    /** Prefixo das chaves de pulo de boss: {@code "boss:<id-da-fase>"}. */
    static final String PREFIXO = "boss:";

    private CenaPulo() {
    }

    /** A chave de um pulo de boss para a fase dada. */
    public static String chave(int idDaFase) {
        return PREFIXO + idDaFase;
    }

    /** Relogio monotonico em milissegundos. */
    private static long agora() {
        // Derived from nanoTime, so a wall-clock change never stretches or cuts a skip's validity;
        // values only compare within one JVM run.
        return System.nanoTime() / 1_000_000L;
    }

    /** Guarda que a cena da fase {@code idDaFase} foi pulada; {@code -1} e ignorado. */
    public static void pulou(int idDaFase) {
        if (idDaFase == -1) {
            return;
        }
        long agora = agora();
        // Expiry is now plus 600000 ms, ten minutes.
        CenaPulada.CHAVES.marcarChave(chave(idDaFase), agora + VALIDADE_MS, agora);
    }

    /** Ja pulou a cena desta fase e o pulo ainda vale? */
    public static boolean jaPulada(int idDaFase) {
        // Phase -1 is rejected before any key lookup.
        return idDaFase != -1 && CenaPulada.CHAVES.chavePulada(chave(idDaFase), agora());
    }

    /**
     * Decide se a cena comeca pulada: {@code true} quando o pulo e deste momento (e entao o guarda)
     * ou quando um pulo anterior ainda vale.
     */
    public static boolean comecaPulada(int idDaFase, boolean pulouAgora) {
        if (pulouAgora) {
            pulou(idDaFase);
        }
        // True whenever pulouAgora is set, even for phase -1, which pulou does not store.
        return pulouAgora || jaPulada(idDaFase);
    }

    /** Esquece todos os pulos de boss. */
    public static void limpar() {
        CenaPulada.CHAVES.esquecerPrefixo(PREFIXO);
    }

    /** Quantos pulos (ainda validos) estao lembrados. */
    public static int lembradas() {
        return CenaPulada.CHAVES.contarPrefixo(PREFIXO, agora());
    }

}
