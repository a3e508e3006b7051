package com.dragonminez.champions.sagarof.cenario;

/**
 * Consultas das colagens da saga para quem está fora do pacote: se a Corporação Cápsula e a casa
 * do Mr. Satan estão coladas no mundo e em que dimensão.
 */
public final class RofCenariosApi {

    private RofCenariosApi() {
    }

    /** A Corporação Cápsula está colada (ativa e com âncora válida)? */
    public static boolean corporacaoInstalada() {
        try {
            return CorporacaoConfig.get().resolver() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A dimensão da colagem da Corporação, completa. */
    public static String dimensaoCorporacao() {
        return CorporacaoConfig.get().dimensaoEfetiva();
    }

    /** A casa do Mr. Satan está colada? */
    public static boolean casaSatanInstalada() {
        return CasaSatan.instalada();
    }

    /** A dimensão da colagem da casa do Mr. Satan, completa. */
    public static String dimensaoCasaSatan() {
        return CasaSatan.get().dimensaoEfetiva();
    }
}
