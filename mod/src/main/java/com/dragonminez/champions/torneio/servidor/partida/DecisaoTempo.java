package com.dragonminez.champions.torneio.servidor.partida;

/**
 * Decisão pura do que acontece quando o tempo acaba com os dois vivos. Sem estado: maior vida
 * vence; empate → maior dano causado; empate no dano → empate puro. Com morte súbita a vida não
 * decide, só o dano, e o empate no dano fica com A.
 */
final class DecisaoTempo {

    /** Barra 100% = 10000 pontos. */
    static final long VIDA_CHEIA = 10_000L;

    private DecisaoTempo() {}

    /**
     * Quem venceu o tempo. Retorno: 1 = A, 2 = B, 0 = empate (só sem morte súbita).
     */
    static byte decidir(long vidaA, long vidaB, java.math.BigDecimal danoA, java.math.BigDecimal danoB,
                        boolean morteSubita) {
        if (!morteSubita) {
            // Without sudden death, health decides first and damage only breaks a health tie.
            if (vidaA != vidaB) return vidaA > vidaB ? (byte) 1 : (byte) 2;
        }
        // Null damage counts as zero.
        java.math.BigDecimal da = danoA == null ? java.math.BigDecimal.ZERO : danoA;
        java.math.BigDecimal db = danoB == null ? java.math.BigDecimal.ZERO : danoB;
        int c = da.compareTo(db);
        if (c != 0) return c > 0 ? (byte) 1 : (byte) 2;
        // Sudden death never returns 0.
        return morteSubita ? (byte) 1 : (byte) 0; // empate em morte súbita: A vence
    }

    /**
     * A vida de uma ponta em pontos da barra: atual/máximo × 10000 truncado, limitado a 10000;
     * máximo não positivo, atual não positivo ou nulos → 0.
     */
    static long pontosDeVida(java.math.BigDecimal atual, java.math.BigDecimal maximo) {
        if (atual == null || maximo == null || maximo.signum() <= 0 || atual.signum() <= 0) return 0L;
        // Health above the maximum is clamped to a full bar.
        if (atual.compareTo(maximo) >= 0) return VIDA_CHEIA; // acima do máximo ainda é cheio
        // For example, 2/3 of the maximum gives 6666.67, which is floored to 6666.
        long v = atual.multiply(java.math.BigDecimal.valueOf(VIDA_CHEIA))
                .divide(maximo, 0, java.math.RoundingMode.FLOOR)
                .longValue();
        return Math.max(0L, Math.min(VIDA_CHEIA, v));
    }

    /** Variante double; valores não finitos → 0. Mesma regra do BigDecimal. */
    static long pontosDeVida(double atual, double maximo) {
        // NaN and infinities give 0 instead of propagating.
        if (!Double.isFinite(atual) || !Double.isFinite(maximo) || maximo <= 0d || atual <= 0d) return 0L;
        if (atual >= maximo) return VIDA_CHEIA;
        // For example, 1/3 of the maximum gives floor(3333.33), which is 3333.
        return Math.max(0L, Math.min(VIDA_CHEIA, (long) Math.floor(atual / maximo * VIDA_CHEIA)));
    }
}
