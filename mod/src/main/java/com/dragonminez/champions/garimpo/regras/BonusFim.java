/*
 * Helper rules for an end-of-run percentage bonus: clamp the configured percentage, decide the
 * bonus state from how the run ended, and scale delivered amounts by it. The state codes NENHUM to
 * AUSENTE fit in the single byte that GarimpoResultadoS2C sends.
 */
package com.dragonminez.champions.garimpo.regras;

public final class BonusFim {

    public static final int NENHUM = 0;

    public static final int GANHOU = 1;

    public static final int SAIU_CEDO = 2;

    public static final int AUSENTE = 3;

    public static final int PCT_MIN = 0;
    public static final int PCT_MAX = 500;

    private BonusFim() {}

    public static int pctEfetivo(boolean ativo, int pct) {
        // An inactive bonus is 0 whatever pct is; an active one is clamped, so 800 becomes 500 and
        // -5 becomes 0.
        return ativo ? Math.max(PCT_MIN, Math.min(PCT_MAX, pct)) : 0;
    }

    public static int estadoNoFim(int pctEfetivo, boolean incompleta, boolean saiuCedo,
                                  boolean desconectou, boolean online, boolean dentroDaDoca) {
        // The checks run in priority order: leaving early wins over presence, and GANHOU needs all
        // three of inside the dock, online and not disconnected.
        if (pctEfetivo <= 0 || incompleta) return NENHUM;
        if (saiuCedo) return SAIU_CEDO;
        return (dentroDaDoca && online && !desconectou) ? GANHOU : AUSENTE;
    }

    public static int aplicar(int quantidade, int pctEfetivo) {
        if (quantidade <= 0 || pctEfetivo <= 0) return Math.max(0, quantidade);
        // Computed in long and rounded down, then capped at Integer.MAX_VALUE; for example 7 at
        // 150% gives 7 + 1050/100 = 17.
        long com = quantidade + ((long) quantidade * pctEfetivo) / 100L;
        return (int) Math.min((long) Integer.MAX_VALUE, com);
    }

    public static int[] aplicar(int[] remessa, int pctEfetivo) {
        // The result always has seven slots; a null or shorter input leaves zeros and extra input
        // entries are ignored.
        int[] out = new int[7];
        for (int i = 0; i < out.length && remessa != null && i < remessa.length; i++) {
            out[i] = aplicar(remessa[i], pctEfetivo);
        }
        return out;
    }

    public static String rotulo(int pctEfetivo) {
        return "+" + pctEfetivo + "%";
    }
}
