package com.dragonminez.champions.treinamentomental.comum;

import com.dragonminez.common.training.TrainingEconomy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Os cálculos de recompensa e nota do treino mental, só com números.
 *
 * A base é o {@link TrainingEconomy#reward} compartilhado; aqui se somam frações, bônus de
 * vitória e o multiplicador diário, limitados por um teto.
 */
public final class TmEconomia {

    /** Os ticks que valem uma hora. */
    public static final int TICKS_HORA = 72000;

    private TmEconomia() {}

    /**
     * base + amplitude × (média limitada a [0,100] / 100), com o resultado limitado a [0,1].
     * Média não finita conta como 0.
     */
    public static double eficiencia(double mediaPct, double base, double amplitude) {
        // NaN and infinity become 0 before clamping. For example, eficiencia(60, 0.2, 1.0) = 0.2 +
        // 0.6 = 0.8, and a mediaPct of 150 gives 1.2, which clamps to 1.0.
        double m = Double.isFinite(mediaPct) ? mediaPct : 0.0;
        double limitada = Math.max(0.0, Math.min(100.0, m));
        return Math.max(0.0, Math.min(1.0, base + amplitude * (limitada / 100.0)));
    }

    /** Nível de foco de 0 a 3 conforme os limiares alcançados. */
    public static int nivelFoco(double alturaEfetiva, double zona1, double zona2, double zona3) {
        // The highest zone is tested first, so the zones are expected in ascending order. With
        // zona3 below zona1, anything at or above zona3 still returns 3.
        if (alturaEfetiva >= zona3) return 3;
        if (alturaEfetiva >= zona2) return 2;
        if (alturaEfetiva >= zona1) return 1;
        return 0;
    }

    /**
     * Multiplicador diário por faixas. Sem ticks no ciclo devolve a taxa da faixa atual; com eles,
     * a média das taxas ponderada pelo tempo passado em cada faixa.
     */
    public static double multiplicadorDiario(long ticksAcumulados, long ticksDoCiclo,
                                              long diasFaixa0, long diasFaixa1,
                                              double mult0, double mult1, double mult2) {
        // With no cycle length, the accumulated value is compared directly against the band sizes.
        // For example, with bands 3 and 4: k=2 gives mult0, k=5 gives mult1, and k=7 gives mult2.
        if (ticksDoCiclo <= 0L) {
            long k = Math.max(0L, ticksAcumulados);
            return k < diasFaixa0 ? mult0 : (k < diasFaixa0 + diasFaixa1 ? mult1 : mult2);
        }
        long inicio = Math.max(0L, ticksAcumulados);
        long fim = inicio + ticksDoCiclo;
        long fim0 = Math.max(0L, diasFaixa0);
        long fim1 = fim0 + Math.max(0L, diasFaixa1);
        long d0 = sobreposicao(inicio, fim, 0L, fim0);
        long d1 = sobreposicao(inicio, fim, fim0, fim1);
        long d2 = sobreposicao(inicio, fim, fim1, Long.MAX_VALUE);
        // The three overlaps cover [inicio, fim) exactly, so the weights sum to ticksDoCiclo. For
        // example, inicio=8, ciclo=4, fim0=10, fim1=20 gives d0=2, d1=2, d2=0. With mult0=1 and
        // mult1=0.5, that yields 0.75.
        double media = (d0 * mult0 + d1 * mult1 + d2 * mult2) / (double) ticksDoCiclo;
        return Math.max(0.0, media);
    }

    private static long sobreposicao(long inicio, long fim, long segInicio, long segFim) {
        // Intervals are half-open, and disjoint ranges yield 0 rather than a negative value.
        return Math.max(0L, Math.min(fim, segFim) - Math.max(inicio, segInicio));
    }

    /** {@code orcamento * ticks / TICKS_HORA}; zero para orçamento ou ticks não positivos. */
    public static BigInteger minutosVirtuais(BigInteger orcamento, long ticks) {
        if (orcamento == null || orcamento.signum() <= 0 || ticks <= 0L) return BigInteger.ZERO;
        // The integer division floors. For example, orcamento 100 over 36000 ticks gives 50, and
        // over 719 ticks gives 0.
        return orcamento.multiply(BigInteger.valueOf(ticks)).divide(BigInteger.valueOf((long) TICKS_HORA));
    }

    /** Orçamento × fator, com o fator limitado a [0,10] (não finito vale 1). */
    public static BigInteger escalarOrcamento(BigInteger orcamentoHora, double fator) {
        if (orcamentoHora == null || orcamentoHora.signum() <= 0) return BigInteger.ZERO;
        double f = Double.isFinite(fator) ? Math.max(0.0, Math.min(10.0, fator)) : 1.0;
        // toBigInteger drops the fraction. A non-finite factor counts as 1, not 0.
        return new BigDecimal(orcamentoHora).multiply(BigDecimal.valueOf(f)).toBigInteger();
    }

    /** v × f arredondado para baixo, com f limitado a 10; zero para entradas inválidas. */
    static BigInteger fracao(BigInteger v, double f) {
        if (v == null || v.signum() <= 0 || !Double.isFinite(f) || f <= 0) return BigInteger.ZERO;
        // BigDecimal.valueOf keeps the decimal text of f, so 0.1 multiplies as exactly 0.1. For
        // example, v=7 and f=0.5 give 3.
        return new BigDecimal(v).multiply(BigDecimal.valueOf(Math.min(10.0, f)))
                .setScale(0, RoundingMode.FLOOR).toBigInteger();
    }

    /** Os dados de uma sessão para o cálculo da recompensa. */
    public record Entrada(BigInteger orcamento, BigInteger teto, long ticksAtivos, double eficienciaMedia,
                           double multiplicador, long minimoTicks, double fracaoResultado, boolean vitoria,
                           boolean primeiraVitoria, long ticksVitoria, long ticksPrimeira, double extraVitoria,
                           double multDiario) {}

    /** O resultado do cálculo, parte por parte. */
    public record Conta(BigInteger base, BigInteger basePaga, BigInteger vitoria, BigInteger primeira,
                          BigInteger extras, BigInteger reducaoDiaria, BigInteger total, BigInteger teto) {
        public static final Conta ZERO = new Conta(BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO,
                BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO, BigInteger.ZERO);
    }

    /**
     * Soma base, bônus de vitória e extras; o multiplicador diário reduz tudo menos o bônus da
     * primeira vitória, e o total fica limitado ao teto calculado.
     */
    public static Conta calcular(Entrada e) {
        if (e == null) return Conta.ZERO;
        // A null cap or a non-positive budget returns all zeros, including the reported teto.
        if (e.orcamento() == null || e.teto() == null || e.orcamento().signum() <= 0) return Conta.ZERO;

        // minimoTicks is raised to at least 1 before being passed on.
        BigInteger nivel = TrainingEconomy.reward(e.orcamento(), e.teto(), e.ticksAtivos(),
                e.eficienciaMedia(), e.multiplicador(), Math.max(1L, e.minimoTicks()));
        BigInteger rendido = fracao(nivel, Math.max(0.0, Math.min(1.0, e.fracaoResultado())));

        BigInteger conquistaAltura = e.vitoria() ? minutosVirtuais(e.orcamento(), e.ticksVitoria()) : BigInteger.ZERO;
        BigInteger conquistaPrimeira = e.vitoria() && e.primeiraVitoria()
                ? minutosVirtuais(e.orcamento(), e.ticksPrimeira()) : BigInteger.ZERO;
        BigInteger extras = e.vitoria() ? fracao(rendido, Math.max(0.0, e.extraVitoria())) : BigInteger.ZERO;

        BigInteger trabalho = rendido.add(conquistaAltura).add(extras);
        double mult = Math.max(0.0, Math.min(1.0, e.multDiario()));
        BigInteger diario = fracao(trabalho, mult);
        if (mult >= 1.0) diario = trabalho;
        // inativo is the amount withheld by the daily multiplier. For example, trabalho 100 at
        // mult 0.6 gives diario 60 and inativo 40.
        BigInteger inativo = trabalho.subtract(diario).max(BigInteger.ZERO);
        // The first-victory bonus is added after the multiplier, so it is never reduced by it.
        BigInteger pago = diario.add(conquistaPrimeira);

        long ticksDoExtra = e.vitoria() ? Math.max(0L, e.ticksVitoria()) : 0L;
        long ticksDaPrimeira = e.vitoria() && e.primeiraVitoria() ? Math.max(0L, e.ticksPrimeira()) : 0L;
        // The cap repeats the paid structure with teto as the budget, efficiency and multiplier at
        // 1, and minimum ticks at 1. It covers active plus bonus ticks, plus the extra fraction of
        // the active-only amount.
        BigInteger raioEmpilhado = TrainingEconomy.reward(e.teto(), e.teto(), e.ticksAtivos() + ticksDoExtra + ticksDaPrimeira,
                1.0, 1.0, 1L).add(fracao(
                TrainingEconomy.reward(e.teto(), e.teto(), e.ticksAtivos(), 1.0, 1.0, 1L), Math.max(0.0, e.extraVitoria())));
        // Conta.teto holds this computed cap, not e.teto().
        BigInteger diarioTotal = pago.min(raioEmpilhado).max(BigInteger.ZERO);
        return new Conta(nivel, rendido, conquistaAltura, conquistaPrimeira, extras, inativo, diarioTotal, raioEmpilhado);
    }

    /**
     * A nota (0–100): 40% precisão, 30% ausência de erros, 20% velocidade frente ao alvo
     * (0.5 sem tempos válidos) e 10% por desempenho perfeito.
     */
    public static double pontos(double precisao, double erros, long tempo, long alvo, boolean perfeito) {
        double p = Math.max(0.0, Math.min(100.0, precisao)) / 100.0;
        // erros is read as a fraction in [0,1], so any value of 1 or more zeroes this term.
        double ataque = 1.0 - Math.max(0.0, Math.min(1.0, erros));
        // For example, tempo equal to alvo gives 0.5, half of alvo gives 1.0, and 1.5×alvo or more
        // gives 0. With precision 90, erros 0.1, tempo equal to alvo and no perfect bonus, the
        // score is 36+27+10=73, which is an "A".
        double vel = tempo > 0 && alvo > 0 ? Math.max(0.0, Math.min(1.0, 1.5 - (double) tempo / alvo)) : 0.5;
        double nota = 0.4 * p + 0.3 * ataque + 0.2 * vel + (perfeito ? 0.1 : 0.0);
        return 100.0 * nota;
    }

    /** A letra a partir da nota (S/A/B/C/D). */
    public static String letra(double nota) {
        // The thresholds are inclusive, and NaN fails every comparison, so it returns "D".
        if (nota >= 85) return "S";
        if (nota >= 70) return "A";
        if (nota >= 55) return "B";
        if (nota >= 40) return "C";
        return "D";
    }

    /** Peso ordinal da letra (S 5 > A 4 > B 3 > C 2 > D 1; outra/vazio 0), só para comparar. */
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
