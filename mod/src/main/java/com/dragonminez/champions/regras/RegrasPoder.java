package com.dragonminez.champions.regras;

import java.math.BigDecimal;

/**
 * Matemática do sistema de poder do Champions no nosso modelo de valores grandes.
 *
 * <p>Opera inteiramente em log10: os valores reais dos atributos viram números pequenos
 * (logaritmos) que cabem em um {@code double} sem problema, mesmo para valores muito acima do
 * alcance de um {@code double}. Este helper fica puro e testável.
 *
 * <p>O {@code tetoPercent} é livre: 150 = 1,5x, 300 = 3x, 1000 = 10x etc. Seu papel é definir a
 * partir de que diferença de poder o fator deixa de ser neutro.
 */
public final class RegrasPoder {

    // Limites só como defesa contra estouro (±inf) do pow; fora disso o fator cresce livre.
    public static final double FATOR_MIN = 1e-6;
    public static final double FATOR_MAX = 1e6;

    private RegrasPoder() {
    }

    /**
     * Combina os três logs num "poder" lógico: a média entre a melhor capacidade ofensiva
     * ({@code max(corpo, ki)}) e a vida máxima.
     */
    public static double logPoder(double logCorpo, double logKi, double logVidaMax) {
        // Only the stronger of body and ki counts toward offense, and seguro turns negative or
        // non-finite logs into 0. For example, logs 12, 20 and 16 give 0.5 * (20 + 16) = 18.
        double golpe = Math.max(seguro(logCorpo), seguro(logKi));
        return 0.5 * (golpe + seguro(logVidaMax));
    }

    public static double logPoder(BigDecimal corpo, BigDecimal ki, BigDecimal vidaMax) {
        return logPoder(log10(corpo), log10(ki), log10(vidaMax));
    }

    /**
     * log10 de um grande decimal de forma estável (sem {@code BigDecimal.doubleValue()} direto, que
     * estoura para valores acima de ~10^308). {@code log10(x) = expoente10 + log10(mantissa)} com a
     * mantissa reduzida a um double em [1,10). Valores {@code <= 1} ou nulos contam como log 0.
     */
    public static double log10(BigDecimal v) {
        if (v == null || v.compareTo(BigDecimal.ONE) <= 0) {
            return 0.0;
        }
        // This is the decimal exponent of the leading digit. For 12345.6, precision 6 and scale 1
        // give expo 4, the mantissa is 1.23456 and the log is about 4.09.
        int expo = v.precision() - v.scale() - 1;
        double mant = v.movePointLeft(expo).doubleValue();
        // If the mantissa is not usable as a double, the integer exponent alone is used as the
        // log.
        if (mant <= 0 || Double.isInfinite(mant)) {
            return Math.max(0, expo);
        }
        double log = expo + Math.log10(mant);
        return Double.isFinite(log) ? Math.max(0, log) : 0;
    }

    /**
     * Retorna o fator do modelo de poder:
     *
     * <ul>
     *   <li>{@link RegrasDeCombate.Poder#LIVRE} ou {@code null}: {@code 1.0} (não mexe).</li>
     *   <li>{@link RegrasDeCombate.Poder#IGUALADO}: {@code 10^(logPVitima − logPAtacante)}
     *       (multiplica se a vítima é mais forte, divide se a vítima é mais fraca).</li>
     *   <li>Demais modos: zona justa = a diferença entre os logs não passa de {@code log10(teto)};
     *       fora dela o fator compensa só o que excede a margem.</li>
     * </ul>
     *
     * O fator fica na faixa [{@link #FATOR_MIN}, {@link #FATOR_MAX}]. Lados com log não-finito → 1,0.
     *
     * @param tetoPercent teto em % (150 = 1,5x). Ignorado em LIVRE e IGUALADO.
     */
    public static double fator(RegrasDeCombate.Poder modo, int tetoPercent,
                               double logPAtacante, double logPVitima) {
        if (modo == null || modo == RegrasDeCombate.Poder.LIVRE) {
            return 1.0;
        }
        if (!Double.isFinite(logPAtacante) || !Double.isFinite(logPVitima)) {
            return 1.0;
        }
        final double dif;
        if (modo == RegrasDeCombate.Poder.IGUALADO) {
            dif = logPVitima - logPAtacante;
        } else {
            // A zona justa é a diferença entre os logs (= razão dos poderes) limitada pela margem
            // log10(teto). Dentro dela o fator é neutro; fora, compensa só o excesso.
            double logX = Math.log10(Math.max(1.0, tetoPercent / 100.0));
            double logR = logPAtacante - logPVitima; // log10(poderAtacante / poderVítima)
            // With teto 150, logX is about 0.176. An attacker at log 10 against a victim at log 9
            // gives logR 1 and dif -0.824, so the factor is about 0.15.
            if (logR > logX) {
                dif = logX - logR;   // atacante forte demais além da margem → fator abaixo de 1
            } else if (-logR > logX) {
                dif = -logR - logX;  // vítima forte demais além da margem → fator acima de 1
            } else {
                dif = 0;             // dentro da zona justa → fator neutro
            }
        }
        // An exact zero skips pow and returns exactly 1.0.
        if (dif == 0.0) {
            return 1.0;
        }
        double fator = Math.pow(10.0, dif);
        // pow overflows to infinity when dif is large and positive. A large negative dif
        // underflows to 0, which is finite, so the clamp below raises it to FATOR_MIN.
        if (!Double.isFinite(fator)) {
            fator = dif > 0 ? FATOR_MAX : FATOR_MIN;
        }
        return Math.max(FATOR_MIN, Math.min(FATOR_MAX, fator));
    }

    /**
     * Referência coletiva: a MÉDIA dos poderes (em log10) dados, cada um com o mesmo peso. Valores
     * não-finitos são ignorados e negativos contam como 0; sem valores válidos, 0.
     */
    public static double referencia(double... logPoderes) {
        double soma = 0;
        int n = 0;
        if (logPoderes != null) {
            for (double l : logPoderes) {
                if (Double.isFinite(l)) {
                    // Negative logs still count in n. For (4, -2, NaN) the result is (4 + 0) / 2 =
                    // 2.
                    soma += Math.max(0, l);
                    n++;
                }
            }
        }
        return n == 0 ? 0 : soma / n;
    }

    /**
     * Fator do modelo de poder com a referência coletiva entre os dois lados:
     * {@code 10^((referência − atacante) + (vítima − referência))}. O clipe de
     * {@link #FATOR_MIN}/{@link #FATOR_MAX} é só a defesa contra estouro do {@code pow}.
     */
    public static double fatorPelaReferencia(double logPAtacante, double logPVitima, double logRef) {
        if (!Double.isFinite(logPAtacante) || !Double.isFinite(logPVitima) || !Double.isFinite(logRef)) {
            return 1.0;
        }
        // logRef cancels out algebraically, so this equals logPVitima - logPAtacante up to
        // rounding. The reference only matters through the finiteness check above.
        double dif = (logRef - logPAtacante) + (logPVitima - logRef);
        if (dif == 0.0) {
            return 1.0;
        }
        double fator = Math.pow(10.0, dif);
        if (!Double.isFinite(fator)) {
            fator = dif > 0 ? FATOR_MAX : FATOR_MIN;
        }
        return Math.max(FATOR_MIN, Math.min(FATOR_MAX, fator));
    }

    /** Cala NaN/infinito para 0 e corta negativos (log inválido é "mínimo"). */
    private static double seguro(double v) {
        return Double.isFinite(v) ? Math.max(0, v) : 0;
    }
}
