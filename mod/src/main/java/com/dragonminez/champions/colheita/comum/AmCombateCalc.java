package com.dragonminez.champions.colheita.comum;

/**
 * Aritmética do combate da Colheita: conferência de apertos e esquivas dentro
 * de janelas (com tolerâncias e latência), metas, baldes, o pior caso do dano e
 * dos Lumes, intervalos e escalas dos respawns e marcos de vida.
 *
 * <p>Sem Minecraft, estático e determinístico pelos argumentos — quem chama
 * fornece o relógio, os sorteios e a vida.
 */
public final class AmCombateCalc {
    private AmCombateCalc() {
    }

    static double clamp(double v, double a, double b) {
        return v < a ? a : (v > b ? b : v);
    }

    /**
     * O aperto {@code carimbo} (ms) vale dentro da janela {@code [de, ate]} com as
     * tolerâncias {@code tolAntesMs}/{@code tolDepoisMs}, se não estiver mais de
     * 250 ms à frente da {@code chegada} e se {@code chegada − carimbo ≤ latenciaMaxMs}.
     */
    public static boolean apertoValido(long de, long ate, long carimbo,
                                        long chegada, long tolAntesMs, long tolDepoisMs, long latenciaMaxMs) {
        // With de=1000, ate=2000, tolAntes=100 and tolDepois=150, stamps from 900 to 2150 pass
        // this check.
        if (carimbo < de - tolAntesMs || carimbo > ate + tolDepoisMs) return false;
        if (carimbo > chegada + 250) return false; // carimbo adiantado: não vale
        // A press stamped 300 ms before it arrived passes only if latenciaMaxMs is at least 300.
        return chegada - carimbo <= latenciaMaxMs;
    }

    /** O bloco fechou se o relógio passou do fim da janela + folga. */
    public static boolean fechou(long ate, long tolDepoisMs, long agora) {
        // Inclusive: when agora equals ate + tolDepoisMs, the block already counts as closed.
        return agora >= ate + tolDepoisMs;
    }

    /** Meta de um bloco sobre a plateia atual — pelo menos 1 (com plateia 0 também),
     *  no máximo a própria plateia. */
    public static int meta(int plateia, double fracao, int minimo) {
        int p = Math.max(1, plateia);
        // The 1e-9 keeps float noise from rounding an exact product up: 10 × 0.3 gives
        // 3.0000000000000004, so the result is 3, not 4.
        int m = (int) Math.ceil(p * clamp(fracao, 0, 1) - 1e-9);
        // minimo can raise the meta but never above the plateia. A plateia of 0 is treated as 1,
        // so the meta is 1.
        return Math.max(1, Math.min(p, Math.max(minimo, m)));
    }

    /** O último degrau de {@code baldes} que não passa de {@code n} (0 = nenhum apertou). */
    public static int balde(int n, int[] baldes) {
        if (n <= 0 || baldes == null || baldes.length == 0) return 0;
        int b = baldes[0];
        // Every entry is scanned and the last one ≤ n wins. With baldes {1, 5, 10} and n=7, the
        // result is 5.
        for (int x : baldes) if (x <= n) b = x;
        return b;
    }

    /**
     * Dano limitado pela soma pedida, pelo teto {@code tetoFrac·máx} e pela sobra
     * {@code vida − pisoFrac·máx} (nunca abaixo do piso). Devolve
     * {@code [dano, dano / somaPesos]}.
     */
    public static double[] dano(double somaPesos, double vida, double maximo,
                                 double tetoFrac, double pisoFrac) {
        if (somaPesos <= 0 || maximo <= 0) return new double[]{0, 0};
        double teto = maximo * clamp(tetoFrac, 0, 1);
        // With vida 30, maximo 100 and pisoFrac 0.25, sobra is 5. With tetoFrac 0.1 and somaPesos
        // 8, d = min(8, 10, 5) = 5 and the ratio is 0.625.
        double sobra = Math.max(0, vida - maximo * clamp(pisoFrac, 0, 1));
        double d = Math.max(0, Math.min(somaPesos, Math.min(teto, sobra)));
        return new double[]{d, d / somaPesos};
    }

    /** Lumes: n × K, limitados a {@code tetoFrac} da meta. */
    public static double lumes(int n, double k, double somaLumes, double tetoFrac) {
        if (n <= 0 || k <= 0) return 0;
        // A negative somaLumes counts as 0, which makes the cap 0.
        return Math.min(n * k, Math.max(0, somaLumes) * clamp(tetoFrac, 0, 1));
    }

    /** Intervalo até o próximo respawn: ponto {@code r01} de {@code [min, max]} (s),
     *  multiplicado pela escala (entre 0,2 e 2), com piso de 4 s. Devolve ms. */
    public static long intervalo(double minS, double maxS, double r01, double escala) {
        // Reversed bounds are swapped, and lo is floored at 0. With min 10, max 20, r01 0.5 and
        // escala 0.5 the wait is 7.5 s, or 7500 ms. With escala 0.2 it is 3 s, raised to 4000 ms.
        double lo = Math.max(0, Math.min(minS, maxS));
        double hi = Math.max(minS, maxS);
        double s = (lo + (hi - lo) * clamp(r01, 0, 1)) * clamp(escala, 0.2, 2.0);
        return Math.round(Math.max(4.0, s) * 1000.0);
    }

    /** Escala dos respawns dos guardiões com a vida: 1 com vida cheia, o mínimo
     *  (entre 0,2 e 1) com vida 0, linear no meio. */
    public static double escalaGuardiao(double vidaFrac, double livreFrac) {
        double l = clamp(livreFrac, 0.2, 1.0);
        // With livreFrac 0.4 and vidaFrac 0.5, the scale is 0.4 + 0.6 × 0.5 = 0.7.
        return l + (1 - l) * clamp(vidaFrac, 0, 1);
    }

    /** Escala dos respawns da Aurora: 1 com fração 0, o mínimo (entre 0,2 e 1) com
     *  fração 1, linear no meio. */
    public static double escalaAurora(double vidaFrac, double pisoFrac) {
        double p = clamp(pisoFrac, 0.2, 1.0);
        // This runs opposite to escalaGuardiao. With pisoFrac 0.4 and vidaFrac 0.5, the scale is 1
        // − 0.6 × 0.5 = 0.7.
        return 1.0 - (1.0 - p) * clamp(vidaFrac, 0, 1);
    }

    /** Já passou {@code intervaloMs} desde {@code ultimoMs} (ou nunca houve um). */
    public static boolean afastado(long agora, long ultimoMs, long intervaloMs) {
        // A ultimoMs of 0 or less means "never", so a timestamp of exactly 0 cannot be stored as a
        // real last time.
        return ultimoMs <= 0 || agora - ultimoMs >= intervaloMs;
    }

    /** A janela de uma esquiva: de {@code de} até {@code margemMs} antes do impacto —
     *  {@code null} se ela ficar menor que {@code minimoMs}. */
    public static long[] janelaQte(long de, long impacto, long margemMs, long minimoMs) {
        long ate = impacto - Math.max(0, margemMs);
        // A minimoMs below 1 is treated as 1, so a window of zero length or an inverted one always
        // gives null.
        if (ate - de < Math.max(1, minimoMs)) return null;
        return new long[]{de, ate};
    }

    /**
     * A esquiva vale se o carimbo cai na janela (com as tolerâncias), não está
     * mais de 250 ms à frente da chegada e a chegada não passou do impacto
     * + {@code folgaImpactoMs}.
     */
    public static boolean esquivaValida(long de, long ate, long impacto, long carimbo, long chegada,
                                        long tolAntesMs, long tolDepoisMs, long folgaImpactoMs) {
        if (carimbo < de - tolAntesMs || carimbo > ate + tolDepoisMs) return false;
        if (carimbo > chegada + 250) return false; // carimbo adiantado: não vale
        // There is no latency cap here, unlike apertoValido; only an arrival after impacto + folga
        // is rejected.
        return chegada <= impacto + folgaImpactoMs;
    }

    /** Se o golpe tem QTE, pela política: "sempre", "alterna" (contador par) ou
     *  "final" (raio já no raio final). */
    public static boolean qteDoGolpe(String politica, int passada, double raioAlvo, double raioFinal) {
        if (politica == null) return false;
        return switch (politica) {
            case "sempre" -> true;
            // A negative odd passada gives −1 here, so it still counts as odd.
            case "alterna" -> passada % 2 == 0;
            case "final" -> raioAlvo >= raioFinal;
            default -> false;
        };
    }

    /**
     * Índice do primeiro marco ainda não feito ({@code feitos} é bitmask), se
     * {@code frac} já o alcançou; senão −1.
     */
    public static int marcoDevido(double frac, double[] marcos, int feitos) {
        if (marcos == null) return -1;
        for (int i = 0; i < marcos.length; i++) {
            if ((feitos & (1 << i)) != 0) continue; // já feito
            // Only the first marco not yet done is compared; later ones wait even if frac already
            // reaches them, so marcos are meant to be in order. The int mask covers 32 marcos.
            return frac >= marcos[i] ? i : -1;
        }
        return -1;
    }
}
