package com.dragonminez.champions.ambiente.comum;

/**
 * Helpers compartilhados de timing/matemática do ciclo de Natal.
 *
 * A duração de referência é 75 s; {@link #nominal} converte um tempo nessa base
 * para a duração escolhida.
 */
public final class NatalCalc {

    private NatalCalc() {}

    /** Segundo da trava. */
    public static final double TRAVA_S = 144.0 / 40.0;
    /** Segundo em que o show termina. */
    public static final double FIM_SHOW_S = 384.0 / 40.0;

    public static final double DUR_PADRAO = 75.0;
    public static final double DUR_MIN = 30.0, DUR_MAX = 120.0;
    public static final double PRONTO = 1.0e5;

    public static double clamp(double v, double lo, double hi) { return v < lo ? lo : (v > hi ? hi : v); }

    /** smoothstep entre inicio e fim. */
    public static double ss(double inicio, double fim, double t) {
        // A zero-width step is a hard step at inicio, and t equal to inicio already gives 1.
        if (inicio == fim) return t < inicio ? 0 : 1;
        double x = clamp((t - inicio) / (fim - inicio), 0, 1);
        return x * x * (3 - 2 * x);
    }

    /**
     * Cubic ease-out clamped to 0..1.
     */
    public static double eout(double x) { x = clamp(x, 0, 1); double o = 1 - x; return 1 - o * o * o; }

    public static double eio(double x) {
        x = clamp(x, 0, 1);
        // Cubic ease-in-out. It gives 0.5 at x = 0.5.
        return x < 0.5 ? 4 * x * x * x : 1 - Math.pow(-2 * x + 2, 3) / 2;
    }

    /** Converte um tempo na base de 75 s para a duração editorial escolhida. */
    public static double nominal(double s75, double duracao) {
        // Example: s75 = 30 with duration 150 (clamped to 120) gives 18.75, and with duration 30
        // it gives 75.
        return s75 * DUR_PADRAO / clamp(duracao, DUR_MIN, DUR_MAX);
    }

    /** Ondas da frente de neve: {início [s], raio [blocos], duração [s]}. */
    public static final double[][] ONDAS_PADRAO = {
            {0.0, 46, 1.8},
            {1.5, 72, 2.0},
            {3.6, 110, 2.6},
    };
    public static final double FRENTE_ATE_S = 30;

    /** Raio [blocos] da onda i no tempo t, partindo do raio da anterior no início desta. */
    static double raioOnda(double[][] o, int i, double t) {
        // Each wave starts from the radius the previous wave had reached at this wave's start, not
        // from its target, because waves overlap. The recursion is i levels deep.
        double prev = i == 0 ? 0 : raioOnda(o, i - 1, o[i][0]);
        return prev + (o[i][1] - prev) * eout((t - o[i][0]) / Math.max(0.05, o[i][2]));
    }

    /**
     * Raio da frente em blocos dado t=segundos. Onda única é caso derivado (um item).
     * Após a última onda casar, rampa suave até [raioMax] até [ateS].
     */
    public static double frente(double t, double[][] ondas, double raioMax, double ateS) {
        if (t < 0) return 0;

        // With no waves, the whole radius ramps in over ateS, with a floor of 1 s.
        if (ondas == null || ondas.length == 0) return raioMax * eio(t / Math.max(1, ateS));
        double r = 0, fimUlt = 0, rUlt = 0;
        for (int i = 0; i < ondas.length; i++) {
            // Waves must be sorted by start time. The loop stops at the first wave that has not
            // begun.
            if (t < ondas[i][0]) break;
            double prev = i == 0 ? 0 : raioOnda(ondas, i - 1, ondas[i][0]);
            r = prev + (ondas[i][1] - prev) * eout((t - ondas[i][0]) / Math.max(0.05, ondas[i][2]));
            fimUlt = ondas[i][0] + ondas[i][2];
            rUlt = ondas[i][1];
        }
        // The ramp starts from the last wave's target, not from the current r. With the defaults,
        // the last wave ends at 6.2 s and ramps over 23.8 s until ateS = 30.
        if (t > fimUlt && raioMax > rUlt) // rampa do raio efetivo até o teto do envelope
            r = rUlt + (raioMax - rUlt) * eio((t - fimUlt) / Math.max(0.5, ateS - fimUlt));
        return Math.max(0, r);
    }

    /** Velocidade da frente [blocos/s] (derivada numérica central). */
    public static double velocidadeFrente(double t, double[][] ondas, double raioMax, double ateS) {
        double h = 0.05;
        // Central difference with h = 0.05 s, floored at 0. Near t = 0 the lower sample is 0
        // because frente returns 0 for negative t.
        return Math.max(0, (frente(t + h, ondas, raioMax, ateS) - frente(t - h, ondas, raioMax, ateS)) / (2 * h));
    }

    /** Escurecimento do céu: 0→0,5 até a trava, depois até 1. */
    public static double ceu(double t) {
        if (t <= 0) return 0;
        if (t < TRAVA_S) return 0.5 * ss(0, TRAVA_S, t);
        // After the latch at 3.6 s, the sky goes from 0.5 to 1 over 1.2 s.
        return 0.5 + 0.5 * eout((t - TRAVA_S) / 1.2);
    }

    /** Cortina de aurora 0..1. */
    public static double aurora(double t) { return ss(26, 62, t); }

    /** Cobertura de neve das paredes 0..1. */
    public static double neve(double t) { return ss(3, 37, t); }

    /** Curva de spawn da neve: keyframes {tBloco, nível}. */
    public static final double[][] CURVA_SPAWN_NEVE = {
            {44.4, 0.0},
            {45.9, 0.3},
            {48.0, 0.58},
            {49.6, 0.78},
            {54.0, 0.96},
    };
    public static final String NEVE_NO_SHOW_PADRAO = "frente";

    /**
     * Neve da cena de Natal. Em modo "coberta" amostra a curva (ou {@link #CURVA_SPAWN_NEVE}) no bloco
     * (44,4 + s) via interpolação linear, sem ficar abaixo de {@link #neve}. Em qualquer outro modo cai no
     * {@link #neve}.
     */
    public static double neveCom(double t, double k0, String modo, double[][] curvaLocalOuNull) {
        // A null mode also falls back to neve.
        if (!"coberta".equals(modo)) return neve(t);
        double[][] curva = curvaLocalOuNull != null ? curvaLocalOuNull : CURVA_SPAWN_NEVE;
        // Example: k0 = 3.6 samples the curve at 48.0, giving 0.58 with the default curve.
        return Math.max(neve(t), curvaLinear(curva, 44.4 + k0));
    }

    /** Interpolação linear através de keyframes [tBloco, nivel]; satura nas pontas. */
    public static double curvaLinear(double[][] pontos, double tb) {
        // Needs at least one keyframe, sorted by time. A keyframe repeating the previous time is
        // passed over, so the division never sees zero.
        if (tb <= pontos[0][0]) return pontos[0][1];
        for (int i = 1; i < pontos.length; i++) {
            if (tb <= pontos[i][0]) {
                double[] a = pontos[i - 1], b = pontos[i];
                return a[1] + (b[1] - a[1]) * (tb - a[0]) / (b[0] - a[0]);
            }
        }
        return pontos[pontos.length - 1][1];
    }
    /** Lábio de neve. */
    public static double labio(double t) { return ss(8, 36, t); }

    public static double alturaGeada(double t) { return 2.4 * eout((t - 1) / 30); }
    public static double pingente(double t) { return ss(15, 44, t); }
    public static double lago(double t) { return ss(14, 40, t); }
    /** Nuvens: base fixa mais um reforço que sobe até 7 s e some entre 38 s e 62 s. */
    public static final double NUVENS_FIXO = 0.46;
    public static double nuvens(double t) {
        if (t <= 0) return 0;
        return NUVENS_FIXO + (0.95 - NUVENS_FIXO) * ss(0, 7, t) * (1 - ss(38, 62, t));
    }
    /** Flocos: neveShow quando dado; senão caem de 1,0 até o fixo. */
    public static final double FLOCOS_FIXO = 0.42;
    public static double flocos(double t, double neveShow) {
        // NaN means no show value was given. Any other value is clamped and used as is.
        if (!Double.isNaN(neveShow)) return clamp(neveShow, 0, 1);
        if (t < 0) return 0;
        // Example: 1.0 up to t = 34, 0.42 from t = 64 on.
        return FLOCOS_FIXO + (1.0 - FLOCOS_FIXO) * (1 - eio((t - 34) / 30)); // 1,0 → 0,42
    }

    /** Variação viva dos flocos sobreposta à base. */
    public static double flocosVivos(double base, double relogioS) {
        // The two terms together span about ±0.17, so the base is scaled by roughly 0.83 to 1.17
        // before clamping.
        double dens = 0.12 * Math.sin(relogioS * 0.03490658503988659)
                + 0.05 * Math.sin(relogioS * 0.13368479376977843 + 1.3);
        return clamp(base * (1 + dens), 0, 1);
    }

    /** Intensidade de cor fria: parte do valor do show e cai até o fixo depois do fim do show;
     *  no caminho Gradua fica 0. */
    public static final double FRIO_FIXO = 0.22;
    public static final double FRIO_SHOW = 0.60;
    public static double frio(double t, boolean caminhoGradua) {
        if (caminhoGradua || t < 0) return 0;
        double showS = FRIO_SHOW;
        double dimmer = FRIO_FIXO;
        // 9.6 s equals FIM_SHOW_S. Before it the value stays 0.60, then it eases to 0.22 over 20
        // s.
        return showS + (dimmer - showS) * eio((t - 9.6) / 20);
    }

    /** Derretimento da geada nos últimos 3 s antes do fim do bloco; 0 sem tempo conhecido (NaN). */
    public static double derreteGeadaDoShow(double tBloco, double fimBloco) {
        if (Double.isNaN(tBloco) || Double.isNaN(fimBloco)) return 0.0;
        // Example: with fimBloco 60 this is 0 up to 57 s and 1 at 60 s.
        return ss(fimBloco - 3.0, fimBloco, tBloco);
    }
}
