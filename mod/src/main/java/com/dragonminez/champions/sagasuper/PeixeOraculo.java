package com.dragonminez.champions.sagasuper;

/**
 * Regras do Peixe Oráculo: fala (clipe {@code talk}) quando há conversa com o jogador por perto;
 * senão dorme quando o jogador se afasta e acorda quando ele volta a se aproximar, com histerese
 * entre as duas distâncias. Pura (sem Minecraft); o lado do cliente a consulta pra escolher o clipe
 * ({@link #clipe(boolean, double, boolean)}).
 */
public final class PeixeOraculo {

    public static final String ID = "peixe_oraculo";

    public static final String IDLE = "idle";
    public static final String TALK = "talk";
    public static final String SLEEP = "sleep";

    /** Distância (blocos) dentro da qual o peixe "fala" se houver diálogo ativo. */
    public static final double CONVERSA = 6.0;
    /** Acordado, adormece quando o jogador está além desta distância (blocos). */
    public static final double DORME = 11.0;
    /** Dormindo, acorda quando o jogador chega a menos desta distância (blocos). */
    public static final double ACORDA = 9.0;

    private PeixeOraculo() {}

    /** É o Peixe Oráculo? Compara pela chave do modelo. */
    public static boolean ehPeixe(String chave) {
        return ID.equals(chave);
    }

    /**
     * Está dormindo? Acordado, adormece quando a distância passa de {@link #DORME}; dormindo,
     * continua dormindo enquanto a distância for pelo menos {@link #ACORDA}.
     *
     * @param distancia  distância até o peixe (NaN se não houver referência)
     * @param dormia     estado anterior, com histerese pra não piscar entre os dois
     */
    public static boolean dorme(double distancia, boolean dormia) {
        if (Double.isNaN(distancia)) {
            return dormia; // sem referência: mantém o estado (se estava dormindo, segue dormindo)
        }
        // Between 9 and 11 blocks the previous state holds. At 10, an awake fish stays awake and a
        // sleeping one stays asleep, so the clip does not flicker at a single edge.
        return dormia ? distancia >= ACORDA : distancia > DORME;
    }

    /**
     * Clipe a tocar: {@code talk} se está numa conversa (dentro de {@link #CONVERSA}); senão
     * {@code sleep} se dorme; senão {@code idle}.
     */
    public static String clipe(boolean falando, double distancia, boolean dormia) {
        // A NaN distance fails this test, so talking needs a real distance. When it passes,
        // talking takes priority over sleep.
        if (falando && distancia <= CONVERSA) {
            return TALK;
        }
        // An infinite distance is beyond DORME, so an awake fish falls asleep and a sleeping one
        // stays asleep.
        return dorme(distancia, dormia) ? SLEEP : IDLE;
    }
}
