package com.dragonminez.champions.artefatos;

/**
 * Matemática pura (sem Minecraft) de combate: tetos/pisos multiplicativos de uma camada,
 * ganho de Zenkai por faixa de vida e acúmulo de foco ao longo do tempo.
 */
public final class ArtefatosCalculo {

    /** Duração de um tick (20 TPS): passo de foco padrão. */
    static final long TICK_MS = 50L;
    /** Acima disso o intervalo não conta como contínuo e o foco avança só um tick. */
    static final long EMENDA_MS = 1500L;

    /**
     * Static helpers only.
     */
    private ArtefatosCalculo() { }

    /** Limita o fator a [min, max]; valor não finito vira neutro (1.0). */
    public static double teto(double f, double min, double max) {
        // NaN and infinities fall back to 1.0 before clamping. If min > max, the result is always
        // min.
        if (!Double.isFinite(f)) return 1.0;
        return Math.max(min, Math.min(max, f));
    }

    /**
     * Piso da camada: o fator fica entre (1 - redução máxima) e 1.0, com a redução
     * máxima limitada a [0, 0.9]; valor não finito vira neutro (1.0).
     */
    public static double piso(double f, double reducaoMax) {
        if (!Double.isFinite(f)) return 1.0;
        // For example, reducaoMax 2 is limited to 0.9, so the factor never goes below 0.1.
        double maxRed = Math.max(0.0, Math.min(0.9, reducaoMax));
        return Math.max(1.0 - maxRed, Math.min(1.0, f));
    }

    /** Fator líquido de uma camada: dano causado com teto vezes dano recebido com piso. */
    public static double camada(double causado, double recebido, double danoMax, double reducaoMax) {
        // The ceiling is at least 1.0, so danoMax < 1 disables the bonus instead of cutting
        // damage. Example: causado 1.5, recebido 0.05, danoMax 1.3, reducaoMax 0.6 gives 1.3 * 0.4
        // = 0.52.
        return teto(causado, 1.0, Math.max(1.0, danoMax)) * piso(recebido, reducaoMax);
    }

    /**
     * Bônus de Zenkai pela fração de vida. Faixa fechada ({@code inicio <= fim}): bônus cheio
     * a partir de {@code fim}, senão 0. Faixa aberta: linear de 0 em {@code inicio} até
     * {@code bonusMax} em {@code fim}, limitado a esse intervalo.
     */
    public static double zenkai(double fracaoVida, double inicio, double fim, double bonusMax) {
        // The negated comparison also returns 0 for a NaN bonusMax.
        if (!(bonusMax > 0.0) || !Double.isFinite(fracaoVida)) return 0.0;
        if (inicio <= fim) return fracaoVida <= fim ? bonusMax : 0.0;
        // Example: inicio 0.5, fim 0.2, bonusMax 0.3, vida 0.35 gives t = 0.15 / 0.3 = 0.5, for a
        // bonus of 0.15.
        double t = (inicio - fracaoVida) / (inicio - fim);
        return bonusMax * Math.max(0.0, Math.min(1.0, t));
    }

    /** Foco efetivo num instante: zera quando a janela desde o último toque expirou. */
    public static double focoAgora(double foco, long ultimo, long agora, long duracaoMs) {
        // ultimo <= 0 means no previous touch. The comparison is strict, so exactly duracaoMs
        // since the last touch still counts.
        if (ultimo <= 0 || agora - ultimo > Math.max(0L, duracaoMs)) return 0.0;
        return Math.max(0.0, Math.min(1.0, foco));
    }

    /**
     * Avança o foco pelo tempo decorrido desde o último toque. Primeiro toque, intervalo
     * não positivo ou acima de {@link #EMENDA_MS} contam como um único tick.
     */
    public static double foco(double foco, long ultimo, long agora, long tempoCargaMs, long duracaoMs) {
        double f = focoAgora(foco, ultimo, agora, duracaoMs);
        long dt = agora - ultimo;
        // A gap above EMENDA_MS that is still inside the window keeps the current focus but adds
        // only a 50 ms step.
        long passo = ultimo > 0 && dt > 0 && dt <= EMENDA_MS ? dt : TICK_MS;
        // Example: tempoCargaMs 2000 and dt 400 add 0.2. The minimum of 1 avoids division by zero.
        f += (double) passo / Math.max(1L, tempoCargaMs);
        return Math.max(0.0, Math.min(1.0, f));
    }
}
