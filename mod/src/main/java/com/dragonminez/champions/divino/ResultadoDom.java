package com.dragonminez.champions.divino;

/**
 * Retorno imutável do uso do dom pela mecânica.
 *
 * @param usado       true se o dom foi usado; false → nada feito ou recusado.
 * @param recargaMs   recarga em ms do dom usado; 0 = sem recarga.
 * @param recusa      motivo curto se recusado; null = usou ou no-op.
 */
public record ResultadoDom(boolean usado, long recargaMs, String recusa) {

    /** No-op: o dom não fez nada. */
    public static final ResultadoDom NADA = new ResultadoDom(false, 0L, null);

    public static ResultadoDom usado(long recargaMs) {
        // A negative recharge is clamped to 0, so a used dom never reports one below zero.
        return new ResultadoDom(true, Math.max(0L, recargaMs), null);
    }

    public static ResultadoDom recusado(String motivo) {
        // recusado(null) carries the same values as NADA.
        return new ResultadoDom(false, 0L, motivo);
    }
}
