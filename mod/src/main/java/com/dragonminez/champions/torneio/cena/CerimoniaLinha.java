package com.dragonminez.champions.torneio.cena;

/**
 * A linha do tempo da cerimônia do campeão, em ms desde o início.
 */
public final class CerimoniaLinha {

    private CerimoniaLinha() {
    }

    /** Os trechos da cerimônia, em ordem. */
    public enum Trecho {
        ENTRADA,
        PODIO,
        CINTURAO,
        EXPLOSAO,
        FOGOS,
        CARTAO,
        FIM
    }

    /** O instante em que cada etapa começa. */
    public static final int PODIO = 1_300;
    /** As placas do pódio, da terceira à primeira colocação. */
    public static final int PLACA_3 = PODIO;
    /**
     * This gives PLACA_2 = 2100 and PLACA_1 = 2900, with 800 ms between plaques. CINTURAO falls at
     * 3700.
     */
    public static final int PLACA_2 = PODIO + 800;
    public static final int PLACA_1 = PODIO + 1_600;
    public static final int CINTURAO = PODIO + 2_400;
    /** O instante em que o cinturão pousa. */
    public static final int POUSO = 5_500;
    public static final int FOGOS = 6_000;
    public static final int CARTAO = 8_000;
    public static final int FIM = 10_000;

    /** Os instantes dos fogos. */
    public static final int[] FOGOS_EM = {6_000, 6_350, 6_800, 7_150, 7_600, 8_100, 8_600, 9_100};

    /** A espera máxima pelo palco antes de a cerimônia começar. */
    public static final int AQUECIMENTO_MAX = 5_000;
    /** Quanto depois do início ocorre a revisão única. */
    public static final int REVISAO_RASTREIO = 1_000;

    /**
     * O trecho de um instante.
     */
    public static Trecho trecho(double t) {
        // Checks run from the latest mark down. The window from 5500 to 6000 is EXPLOSAO.
        if (t >= FIM) return Trecho.FIM;
        if (t >= CARTAO) return Trecho.CARTAO;
        if (t >= FOGOS) return Trecho.FOGOS;
        if (t >= POUSO) return Trecho.EXPLOSAO;
        if (t >= CINTURAO) return Trecho.CINTURAO;
        if (t >= PODIO) return Trecho.PODIO;
        return Trecho.ENTRADA;
    }

    /** O instante em que a placa de uma colocação aparece. */
    public static int placa(int c) {
        // Any place other than 1 or 2, including 0 or 4, gets the third plaque's time.
        return c == 1 ? PLACA_1 : c == 2 ? PLACA_2 : PLACA_3;
    }

    /**
     * A altura do cinturão enquanto desce: 0 depois do pouso e {@code NaN} antes do
     * cinturão ou depois do fim.
     */
    public static double alturaCinturao(double t) {
        if (t < CINTURAO || t >= FIM) {
            return Double.NaN;
        }
        if (t >= POUSO) {
            return 0.0;
        }
        // Descida com desaceleração quadrática até o pouso.
        double u = (t - CINTURAO) / (double) (POUSO - CINTURAO);
        // The descent lasts 1800 ms. At t = 4600, u = 0.5 and k = 0.75, giving a height of 0.8. It
        // starts at 3.2.
        double k = 1.0 - (1.0 - u) * (1.0 - u);
        return 3.2 * (1.0 - k);
    }

    /**
     * O relógio da cerimônia no servidor: começa quando o palco fica pronto (ou após o
     * aquecimento máximo) e termina no {@link #FIM}.
     */
    public static final class Relogio {
        /** O resultado de cada olhada no relógio. */
        public enum Passo {
            /** Ainda esperando o palco. */
            AQUECENDO,
            /** A cerimônia começa agora. */
            COMECAR,
            /** A cerimônia está correndo. */
            RODANDO,
            /** A cerimônia acabou agora. */
            TERMINAR,
            /** A cerimônia já tinha acabado. */
            ACABOU
        }

        private final long criadaMs;
        private long inicioMs;
        private Runnable aoTerminar;
        private boolean acabou;
        private boolean revisado;
        /** O primeiro tique nunca começa a cerimônia. */
        private boolean primeiroTique = true;

        public Relogio(long criadaMs, Runnable aoTerminar) {
            this.criadaMs = criadaMs;
            this.aoTerminar = aoTerminar;
        }

        /**
         * Em qual passo o relógio está no instante {@code agora}, sabendo se o palco já está pronto.
         */
        public Passo passo(long agora, boolean palcoPronto) {
            if (acabou) {
                return Passo.ACABOU;
            }
            if (inicioMs == 0L) {
                // Because of this flag, the first call always returns AQUECENDO, even when the
                // stage is ready or the warm-up has already run out.
                boolean primeiro = primeiroTique;
                primeiroTique = false;
                if (!primeiro && (palcoPronto || agora - criadaMs >= AQUECIMENTO_MAX)) {
                    // Zero marks the clock as not started, so a time of 0 is stored as 1.
                    inicioMs = Math.max(1L, agora);
                    return Passo.COMECAR;
                }
                return Passo.AQUECENDO;
            }
            // TERMINAR comes only once. After that, every call returns ACABOU.
            if (agora - inicioMs >= FIM) {
                acabou = true;
                return Passo.TERMINAR;
            }
            return Passo.RODANDO;
        }

        public long inicioMs() {
            return inicioMs;
        }

        public boolean acabou() {
            return acabou;
        }

        /** Verdadeiro uma única vez, passado {@link #REVISAO_RASTREIO} do início. */
        public boolean revisar(long agora) {
            // This only fires while the ceremony runs, never before the start or after the end.
            if (revisado || acabou || inicioMs == 0L || agora - inicioMs < REVISAO_RASTREIO) {
                return false;
            }
            revisado = true;
            return true;
        }

        /**
         * Devolve o {@code aoTerminar} uma vez só.
         */
        public Runnable tomar() {
            // Later calls return null, so the callback cannot be run twice through this.
            Runnable r = aoTerminar;
            aoTerminar = null;
            return r;
        }
    }
}
