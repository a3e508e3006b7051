/*
 * Pure arithmetic for mental-training rewards and grading. Focus becomes an efficiency or a tier,
 * and a daily multiplier is averaged over time bands. calcular then builds a Conta from a base
 * reward from TrainingEconomy.reward, victory bonuses, a daily reduction and a cap.
 * minutosVirtuais converts ticks into reward using TICKS_HORA as one hour, and fracao takes
 * floored fractions with the factor capped at 10. pontos and letra turn a fight into a 0–100 score
 * and a letter, and ordemLetra ranks letters for comparison.
 */
package com.dragonminez.champions.treinamentomental.comum;

import com.dragonminez.common.training.TrainingEconomy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

public final class TmEconomia {

    /**
     * Ticks in one hour: 72,000 ticks over 3,600 seconds is 20 ticks per second.
     */
    public static final int TICKS_HORA = 72_000;

    private TmEconomia() {}

    /**
     * Maps focus linearly to base + faixa·(foco/100) and clamps the result to [0,1]; a NaN or
     * infinite focus counts as 0. Example: foco 50, base 0.4, faixa 0.6 gives 0.4 + 0.3 = 0.7.
     */
    public static double eficiencia(double foco, double base, double faixa) {
        double f = Double.isFinite(foco) ? foco : 0.0d;
        f = Math.max(0.0d, Math.min(100.0d, f)) / 100.0d;
        return Math.max(0.0d, Math.min(1.0d, base + faixa * f));
    }

    /**
     * Tests thresholds from highest down, so they must ascend (estavel ≤ focado ≤ zona) for tiers
     * to mean anything; a NaN focus fails every test and gets tier 0.
     */
    public static int nivelFoco(double foco, double estavel, double focado, double zona) {
        if (foco >= zona) return 3;
        if (foco >= focado) return 2;
        if (foco >= estavel) return 1;
        return 0;
    }

    /**
     * Averages the multiplier over a session that starts after ticksAntes already spent today. The
     * first faixa1 ticks pay m1, the next faixa2 pay m2 and the rest pay m3. Example: faixa1 100,
     * faixa2 100, ticksAntes 50 and a 100-tick session give 50 ticks at m1 and 50 at m2, so
     * (m1+m2)/2.
     */
    public static double multiplicadorDiario(long ticksAntes, long ticksSessao,
                                             long faixa1, long faixa2, double m1, double m2, double m3) {
        // With no session length there is nothing to average, so the multiplier of the band
        // holding ticksAntes is returned.
        if (ticksSessao <= 0L) {
            long agora = Math.max(0L, ticksAntes);
            return agora < faixa1 ? m1 : agora < faixa1 + faixa2 ? m2 : m3;
        }
        long inicio = Math.max(0L, ticksAntes);
        long fim = inicio + ticksSessao;
        long f1 = Math.max(0L, faixa1);
        long f2 = f1 + Math.max(0L, faixa2);
        double soma = sobreposicao(inicio, fim, 0L, f1) * m1
                + sobreposicao(inicio, fim, f1, f2) * m2
                + sobreposicao(inicio, fim, f2, Long.MAX_VALUE) * m3;
        // Dividing by ticksSessao weights each band by its share of the session; the result is
        // floored at 0 but not capped.
        return Math.max(0.0d, soma / ticksSessao);
    }

    /**
     * Length of the overlap of half-open ranges [a0,a1) and [b0,b1), or 0 when they don't meet.
     */
    private static long sobreposicao(long a0, long a1, long b0, long b1) {
        return Math.max(0L, Math.min(a1, b1) - Math.max(a0, b0));
    }

    /**
     * Pays orcamentoHora per hour of ticks, truncating: 1,200 ticks at 600 per hour give
     * 600·1200/72000 = 10. A null or non-positive budget, or non-positive ticks, gives 0.
     */
    public static BigInteger minutosVirtuais(BigInteger orcamentoHora, long ticks) {
        if (orcamentoHora == null || orcamentoHora.signum() <= 0 || ticks <= 0L) return BigInteger.ZERO;
        return orcamentoHora.multiply(BigInteger.valueOf(ticks)).divide(BigInteger.valueOf(TICKS_HORA));
    }

    public static BigInteger escalarOrcamento(BigInteger valor, double fator) {
        if (valor == null || valor.signum() <= 0) return BigInteger.ZERO;
        // A NaN or infinite factor becomes 1 here, unlike fracao, which pays 0 for it;
        // toBigInteger drops the fraction.
        double f = Double.isFinite(fator) ? Math.max(0.0d, Math.min(10.0d, fator)) : 1.0d;
        return new BigDecimal(valor).multiply(BigDecimal.valueOf(f)).toBigInteger();
    }

    /**
     * The factor is capped at 10, and a non-positive or non-finite factor yields 0.
     */
    static BigInteger fracao(BigInteger valor, double f) {
        if (valor == null || valor.signum() <= 0 || !Double.isFinite(f) || f <= 0.0d) return BigInteger.ZERO;
        return new BigDecimal(valor).multiply(BigDecimal.valueOf(Math.min(10.0d, f)))
                .setScale(0, RoundingMode.FLOOR).toBigInteger();
    }

    /**
     * Inputs to calcular: fracaoResultado and multDiario are clamped to [0,1] there, while
     * extraVitoria is only floored at 0 and then capped at 10 by fracao.
     */
    public record Entrada(BigInteger orcamento, BigInteger teto, long ticksAtivos, double eficienciaMedia,
                          double multiplicador, long minimoTicks,
                          double fracaoResultado, boolean vitoria, boolean primeiraVitoria,
                          long ticksVitoria, long ticksPrimeira, double extraVitoria,
                          double multDiario) {}

    public record Conta(BigInteger base, BigInteger basePaga, BigInteger vitoria, BigInteger primeira,
                        BigInteger extras, BigInteger reducaoDiaria, BigInteger total, BigInteger teto) {
        public static final Conta ZERO = new Conta(BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO,
                BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
    }

    /**
     * Victory ticks and extras join basePaga before the daily multiplier, but the first-victory
     * bonus is added after it, so only the cap can cut the first-win payout.
     */
    public static Conta calcular(Entrada e) {
        if (e == null || e.orcamento() == null || e.teto() == null || e.orcamento().signum() <= 0)
            return Conta.ZERO;

        BigInteger base = TrainingEconomy.reward(e.orcamento(), e.teto(), e.ticksAtivos(),
                e.eficienciaMedia(), e.multiplicador(), Math.max(1L, e.minimoTicks()));
        BigInteger basePaga = fracao(base, Math.max(0.0d, Math.min(1.0d, e.fracaoResultado())));

        BigInteger vitoria = e.vitoria() ? minutosVirtuais(e.orcamento(), e.ticksVitoria()) : BigInteger.ZERO;
        BigInteger primeira = e.vitoria() && e.primeiraVitoria()
                ? minutosVirtuais(e.orcamento(), e.ticksPrimeira()) : BigInteger.ZERO;
        // Extras are a share of the paid base, not of the unscaled base.
        BigInteger extras = e.vitoria() ? fracao(basePaga, Math.max(0.0d, e.extraVitoria())) : BigInteger.ZERO;

        BigInteger sujeito = basePaga.add(vitoria).add(extras);
        double md = Math.max(0.0d, Math.min(1.0d, e.multDiario()));
        BigInteger aposDiario = fracao(sujeito, md);
        // A full multiplier keeps the subject as is, so the reduction is 0.
        if (md >= 1.0d) aposDiario = sujeito;
        BigInteger reducao = sujeito.subtract(aposDiario).max(BigInteger.ZERO);

        BigInteger total = aposDiario.add(primeira);

        // Bonus ticks count only on a victory, and first-win ticks only on a first victory.
        long bonusTicks = (e.vitoria() ? Math.max(0L, e.ticksVitoria()) : 0L)
                + (e.vitoria() && e.primeiraVitoria() ? Math.max(0L, e.ticksPrimeira()) : 0L);
        // The cap is the teto reward at efficiency and multiplier 1 over active plus bonus ticks.
        // Added to it is the extraVitoria share of the teto reward over active ticks alone.
        BigInteger teto = TrainingEconomy.reward(e.teto(), e.teto(), e.ticksAtivos() + bonusTicks, 1.0d, 1.0d, 1L);
        teto = teto.add(fracao(TrainingEconomy.reward(e.teto(), e.teto(), e.ticksAtivos(), 1.0d, 1.0d, 1L),
                Math.max(0.0d, e.extraVitoria())));
        total = total.min(teto).max(BigInteger.ZERO);

        return new Conta(base, basePaga, vitoria, primeira, extras, reducao, total, teto);
    }

    /**
     * Weighs focus 40%, damage avoided 30%, time 20% and the challenge flag 10%. Time scores 1 up
     * to half the par, falls to 0 at 1.5× par, and is 0.5 when either duration is missing.
     * Example: focus 80, damage 0.25, fight exactly at par, no challenge gives 100·(0.32 + 0.225 +
     * 0.10) = 64.5.
     */
    public static double pontos(double focoMedio, double danoTomado, long ticksLuta, long ticksPar,
                                boolean desafio) {
        double foco = Math.max(0.0d, Math.min(100.0d, focoMedio)) / 100.0d;
        double dano = 1.0d - Math.max(0.0d, Math.min(1.0d, danoTomado));
        double tempo = ticksLuta <= 0L || ticksPar <= 0L ? 0.5d
                : Math.max(0.0d, Math.min(1.0d, 1.5d - (double) ticksLuta / (double) ticksPar));
        return 100.0d * (0.40d * foco + 0.30d * dano + 0.20d * tempo + (desafio ? 0.10d : 0.0d));
    }

    /**
     * Each bound is inclusive, so 64.5 gets B and exactly 85 gets S.
     */
    public static String letra(double pontos) {
        if (pontos >= 85.0d) return "S";
        if (pontos >= 70.0d) return "A";
        if (pontos >= 55.0d) return "B";
        if (pontos >= 40.0d) return "C";
        return "D";
    }

    /**
     * Ranks S=5 down to D=1; null or any other string, including lowercase letters, ranks 0.
     */
    public static int ordemLetra(String letra) {
        return switch (letra == null ? "" : letra) {
            case "S" -> 5;
            case "A" -> 4;
            case "B" -> 3;
            case "C" -> 2;
            case "D" -> 1;
            default -> 0;
        };
    }
}
