package com.dragonminez.champions.desafios.comum;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Contas de dano dos desafios, puras e sem Minecraft.
 */
public final class ContaJusta {

    private ContaJusta() {}

    /**
     * 34 significant digits with half-even rounding. Every division and product in this class uses
     * it.
     */
    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);

    /**
     * Used only by the podeDerrubar overload that takes a margin. With margem 1, any life above 3
     * × vidaMax passes.
     */
    public static final double MARGEM_CAMADAS = 3.0;

    /**
     * Fração da vida máxima que o golpe tira: {@code vida / vidaMax}, presa entre o piso e o teto,
     * multiplicada pelo fator (limitado a 0..1).
     */
    public static double fracaoGolpe(BigDecimal vida, BigDecimal vidaMax, double piso, double teto,
                                     double fatorBruto) {
        // A missing or non-positive max, or a teto that is not above 0 (NaN included), gives 0.
        if (vidaMax == null || vidaMax.signum() <= 0 || !(teto > 0.0)) return 0.0;
        double golpe = vida == null || vida.signum() <= 0
                ? 0.0 : vida.divide(vidaMax, MC).doubleValue();
        double aba = Math.max(0.0, piso);
        // Gives max(min(piso, teto), min(teto, golpe)). With piso 0.1 and teto 0.5: a ratio of 0.3
        // gives 0.3, 0.05 gives 0.1, and 0.8 gives 0.5. A negative piso counts as 0.
        aba = Math.max(Math.min(aba, teto), Math.min(teto, golpe));
        return aba * fator(fatorBruto);
    }

    /**
     * Valor preso entre o mínimo e o máximo, multiplicado pelo fator; valor zero ou negativo dá 0.
     */
    public static double fracaoPerigo(double valor, double minimo, double maximo, double fatorBruto) {
        // NaN also gives 0.
        if (!(valor > 0.0)) return 0.0;
        // If maximo is below minimo, the upper bound becomes minimo, so the result is always
        // minimo. For example, min 0.2, max 0.1 and valor 0.5 give 0.2.
        double piso = Math.max(minimo, maximo);
        return Math.max(minimo, Math.min(piso, valor)) * fator(fatorBruto);
    }

    /**
     * Verdadeiro quando a vida está abaixo de {@code limiar × vidaMax}, ou quando falta limiar ou vida.
     */
    public static boolean podeDerrubar(BigDecimal vida, BigDecimal vidaMax, double limiar) {
        // Missing or invalid inputs allow the takedown. The comparison is strict, so life exactly
        // at limiar × max fails.
        if (!(limiar > 0.0) || vida == null || vidaMax == null || vidaMax.signum() <= 0) return true;
        return vida.compareTo(vidaMax.multiply(BigDecimal.valueOf(limiar), MC)) < 0;
    }

    /**
     * Como {@link #podeDerrubar(BigDecimal, BigDecimal, double)}, mas também passa quando a vida
     * excede {@code margem × MARGEM_CAMADAS × vidaMax}, ou quando não há margem.
     */
    public static boolean podeDerrubar(BigDecimal vida, BigDecimal vidaMax, double limiar, double margem) {
        // Reaching the margin check means vidaMax is non-null and positive. With max 100, limiar
        // 0.25 and margem 2, a life below 25 or above 600 passes.
        if (podeDerrubar(vida, vidaMax, limiar)) return true;
        if (!(margem > 0.0)) return true;
        return vidaMax.multiply(BigDecimal.valueOf(margem * MARGEM_CAMADAS), MC).compareTo(vida) < 0;
    }

    /**
     * Prende a posição entre {@code min(minPos, maxPos)} e {@code maxPos} da vida máxima, ambos não
     * negativos.
     */
    public static BigDecimal travarPos(BigDecimal posicao, BigDecimal vidaMax, double minPos, double maxPos) {
        if (posicao == null || vidaMax == null || vidaMax.signum() <= 0) return posicao;
        // A minPos above maxPos collapses the floor onto maxPos; negatives become 0. For vidaMax
        // 1000, min 0.05 and max 0.2, the range is 50..200.
        double chao = Math.max(0.0, Math.min(minPos, maxPos));
        BigDecimal piso = vidaMax.multiply(BigDecimal.valueOf(chao), MC);
        BigDecimal teto = vidaMax.multiply(BigDecimal.valueOf(Math.max(0.0, maxPos)), MC);
        return posicao.max(piso).min(teto);
    }

    /** Multiplica o dano só quando o multiplicador é finito e maior que 1.001. */
    public static BigDecimal comMultDano(BigDecimal dano, double mult) {
        // Never lowers damage: NaN, infinities and values up to 1.001 leave it untouched.
        if (dano == null || !Double.isFinite(mult) || mult <= 1.001) return dano;
        return dano.multiply(BigDecimal.valueOf(mult), MC);
    }

    /**
     * Dano com multiplicador, preso pela faixa de {@link #travarPos} e reduzido pelo fator quando
     * este é menor que 1. Sem teto positivo, zero.
     */
    public static BigDecimal nativoPos(BigDecimal dano, BigDecimal vidaMax, double mult,
                                 double piso, double cap, double fatorCounter) {
        if (dano == null || dano.signum() <= 0 || vidaMax == null || vidaMax.signum() <= 0) return dano;
        // Zero or negative damage comes back unchanged. Order: multiplier, then the clamp, then
        // the reduction factor.
        if (!(cap > 0.0)) return BigDecimal.ZERO;
        BigDecimal roubado = travarPos(comMultDano(dano, mult), vidaMax, piso, cap);
        double aplicado = fator(fatorCounter);
        return aplicado < 1.0
                ? roubado.multiply(BigDecimal.valueOf(aplicado), MC)
                : roubado;
    }

    private static double fator(double x) {
        // A non-finite factor means no reduction (1.0), not 0.
        return Double.isFinite(x) ? Math.max(0.0, Math.min(1.0, x)) : 1.0;
    }

    /**
     * Controle de atordoamento por alvo: guarda até quando cada alvo esteve atordoado.
     */
    public static final class Atordoados {

        /**
         * Not synchronized. Entries leave only through esquecer.
         */
        private final Map<UUID, Long> ate = new HashMap<>();

        /** Registra o alvo até o tempo dado, mantendo o maior. */
        public void viu(UUID id, long tempo) {
            if (id != null) ate.merge(id, tempo, Math::max);
        }

        /** Verdadeiro enquanto o tempo está dentro da janela após o último registro do alvo. */
        public boolean protegido(UUID id, long tempo, int ms) {
            Long a = id == null ? null : ate.get(id);
            // A negative window counts as 0, so the target is never protected.
            return a != null && tempo < a + Math.max(0, ms);
        }

        /**
         * Atordoa o alvo, limitado por {@code preso}, salvo se ainda protegido.
         *
         * @return a duração aplicada (0 = nenhuma)
         */
        public int atordoar(UUID id, long tempo, int ms, int preso, int prot) {
            if (ms <= 0) return 0;
            // Protection is checked before recording, so a blocked stun does not extend it. The
            // stored time is the stun's end, so protection counts from there. A stun at 1000 for
            // 500 with prot 2000 protects until 3500.
            int duracao = preso > 0 ? Math.min(ms, preso) : ms;
            if (prot > 0 && protegido(id, tempo, prot)) return 0;
            viu(id, tempo + duracao);
            return duracao;
        }

        /**
         * Fator a aplicar: o fator dado (limitado a 0..1) quando forçado ou protegido, senão 1.
         */
        public double fator(UUID id, long tempo, boolean nativos, int nado, double fator) {
            double f = Double.isFinite(fator) ? Math.max(0.0, Math.min(1.0, fator)) : 1.0;
            // A factor of 1 or more, or a non-finite one, always gives 1 whatever the state.
            if (f >= 1.0) return 1.0;
            return (nativos || protegido(id, tempo, nado)) ? f : 1.0;
        }

        /** Apaga o registro do alvo. */
        public void esquecer(UUID id) {
            if (id != null) ate.remove(id);
        }
    }
}
