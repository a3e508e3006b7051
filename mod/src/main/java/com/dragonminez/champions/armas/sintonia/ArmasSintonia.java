package com.dragonminez.champions.armas.sintonia;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Núcleo PURO da tabela de sintonia das armas — sem Minecraft, BigDecimal pervasivo.
 *
 * <p>Diretrizes:
 * <ul>
 *   <li><b>Wielder-side</b>: o poder do portador e a soma nominal da arma definem o que
 *       flui.</li>
 *   <li><b>Abaixo do tier</b>: a razão de sintonia {@code R(tier,raridade)} é fixa (não escala com
 *       o poder): {@code efetivo = min(W, R × poder)}.</li>
 *   <li><b>Na maestria ({@code maestria ≥ tier})</b>: 100% do nominal. Contra criaturas (PvE),
 *       a <b>Ressonância</b> soma pelo menos {@code ρ × poder}, com
 *       {@code ρ(tier,raridade) = porTier[tier] × multRaridade[raridade]}.
 *       Em PvP não há ressonância.</li>
 *   <li><b>Tier por valor nominal</b>: o mapa {@code W → (tier, raridade)} do preset cobre os
 *       nominais canônicos. Nominal fora do preset: faixa por {@code limitesTierPorValor}
 *       (ou isenção, conforme config).</li>
 * </ul>
 */
public final class ArmasSintonia {

    /**
     * MC keeps 34 significant digits for products and quotients. R12 trims ratios built from
     * double sums, such as 0.30000000000000004 from 0.1 × 3, to 12 digits before they scale the
     * power.
     */
    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);
    private static final MathContext R12 = new MathContext(12, RoundingMode.HALF_EVEN);

    private ArmasSintonia() {
    }

    /** Estado derivado para o display do quickbar — derivado, nunca persistido. */
    public enum Estado {
        /** Sintonia desligada, arma isenta ou nominal nulo: fluxo integral. */
        LIVRE,
        /** Maestria ≥ tier: 100% do nominal. */
        DOMINADA,
        /** Dominada contra criatura: a ressonância paga acima do nominal. */
        RESSOANDO,
        /** Abaixo do tier, mas o teto R × poder já alcança o nominal. */
        PLENA,
        /** Abaixo do tier: fluxo = R × poder. */
        SINTONIZANDO
    }

    public record Config(
            boolean ativo,
            boolean dominioPorMaestria,
            double razaoBase,
            double razaoPorTier,
            double razaoPorRaridade,
            boolean ressonanciaAtiva,
            double[] ressonanciaPorTier,
            double[] ressonanciaRaridade, // multiplicador por raridade 0..5: comum, incomum, rara, épica, lendária, exótica
            BigDecimal[] limitesTier, // limites ascendentes: valor ≤ limites[i] → tier i+1; acima de todos → tier length+1
            Map<String, int[]> preset,
            boolean semTierIsentas) {

        public static Config padrao() {
            // The default range limits equal the lendária nominals of tiers 1 to 4 in
            // PRESET_PADRAO, so each range ends at the top of its preset row.
            return new Config(true, true, 0.5, 0.2, 0.1, true,
                    new double[]{0.02, 0.04, 0.06, 0.08, 0.10},
                    new double[]{1.0, 1.25, 1.5, 2.0, 3.0, 3.0},
                    new BigDecimal[]{
                            bd("11099"), bd("114499"), bd("439119"), bd("1229999")},
                    PRESET_PADRAO, false);
        }

        public Config comAtivo(boolean valor) {
            return new Config(valor, dominioPorMaestria, razaoBase, razaoPorTier, razaoPorRaridade,
                    ressonanciaAtiva, ressonanciaPorTier, ressonanciaRaridade, limitesTier, preset, semTierIsentas);
        }

        /** Razão de sintonia R(tier,raridade). */
        public double razao(int tier, int raridade) {
            // Tier is floored at 1 and rarity at 0, with no upper clamp. With defaults, tier 3
            // rara gives 0.5 + 0.2 × 2 + 0.1 × 2 = 1.1.
            return razaoBase + razaoPorTier * (Math.max(1, tier) - 1) + razaoPorRaridade * Math.max(0, raridade);
        }

        public double ressonancia(int tier, int raridade) {
            // An empty table on either side turns resonance off.
            if (ressonanciaPorTier.length == 0 || ressonanciaRaridade.length == 0) return 0.0;
            // Tier is clamped into the table and made zero-based, so tiers past the table reuse
            // the last entry. With defaults, tier 5 lendária gives 0.10 × 3.0 = 0.30.
            int t = Math.max(1, Math.min(ressonanciaPorTier.length, tier)) - 1;
            int r = Math.max(0, Math.min(ressonanciaRaridade.length - 1, raridade));
            return ressonanciaPorTier[t] * ressonanciaRaridade[r];
        }
    }

    public record Arma(int tier, int raridade, BigDecimal nominal) {}

    public record Portador(int maestria, BigDecimal poder) {}

    /**
     * sintonia is below 1.0 and poderParaPlena is non-null only in SINTONIZANDO. ressonancia is
     * non-zero only in RESSOANDO.
     */
    public record Resultado(BigDecimal efetivo, double sintonia, Estado estado, BigDecimal poderParaPlena, double ressonancia) {}

    /**
     * O cálculo central. Puro: quem chama decide o {@code pvp} e a presença da etiqueta
     * ({@code Arma.tier ≤ 0} ⇒ isenta).
     */
    public static Resultado calcular(Config c, Arma a, Portador p, boolean pvp) {
        // A null or negative nominal counts as zero, which ends in LIVRE.
        BigDecimal w = a.nominal() == null ? BigDecimal.ZERO : a.nominal().max(BigDecimal.ZERO);
        if (!c.ativo() || a.tier() <= 0 || w.signum() == 0) {
            return new Resultado(w, 1.0, Estado.LIVRE, null, 0.0);
        }
        BigDecimal poder = p.poder() == null ? BigDecimal.ZERO : p.poder().max(BigDecimal.ZERO);
        // With dominioPorMaestria off, every tagged weapon takes the ratio path.
        boolean dominio = c.dominioPorMaestria() && p.maestria() >= a.tier();
        if (dominio) {
            if (c.ressonanciaAtiva() && !pvp) {
                double rho = c.ressonancia(a.tier(), a.raridade());
                // The floor replaces the nominal only when it is strictly greater. Power 1,000,000
                // with ρ 0.30 gives 300,000, which beats a nominal of 222339.
                BigDecimal piso = poder.multiply(BigDecimal.valueOf(rho).round(R12), MC);
                if (piso.compareTo(w) > 0) {
                    return new Resultado(piso, 1.0, Estado.RESSOANDO, null, rho);
                }
            }
            return new Resultado(w, 1.0, Estado.DOMINADA, null, 0.0);
        }
        BigDecimal r = BigDecimal.valueOf(c.razao(a.tier(), a.raridade())).round(R12);
        BigDecimal teto = poder.multiply(r, MC);
        // A ceiling exactly equal to the nominal already counts as PLENA.
        if (teto.compareTo(w) >= 0) {
            return new Resultado(w, 1.0, Estado.PLENA, null, 0.0);
        }
        // w is positive here, so s lies in [0, 1). Example: W 222339, R 1.1 and power 100000 give
        // teto 110000, s ≈ 0.495 and poderParaPlena = 222339 / 1.1 ≈ 202126.36.
        double s = teto.divide(w, MC).doubleValue();
        return new Resultado(teto, s, Estado.SINTONIZANDO, r.signum() == 0 ? null : w.divide(r, MC), 0.0);
    }

    /** Tier inferido pelo nominal (preset exato → faixa por valor); tier 0 = isenta. */
    public static Arma inferir(Config c, BigDecimal nominal) {
        if (nominal == null || nominal.signum() <= 0) {
            return new Arma(0, 0, BigDecimal.ZERO);
        }
        // The key goes through chave, so 11099.00 and 11099 find the same entry.
        int[] tr = c.preset() == null ? null : c.preset().get(chave(nominal));
        if (tr != null) {
            return new Arma(tr[0], tr[1], nominal);
        }
        if (c.semTierIsentas()) {
            return new Arma(0, 0, nominal);
        }
        // Starts above every limit, and the first limit not below the nominal wins, so limits must
        // be ascending. With defaults, 11099 gives tier 1, 11100 gives tier 2 and 2,000,000 gives
        // tier 5.
        int tier = c.limitesTier().length + 1;
        for (int i = 0; i < c.limitesTier().length; i++) {
            if (nominal.compareTo(c.limitesTier()[i]) <= 0) {
                tier = i + 1;
                break;
            }
        }
        // Clamped to 1..5 because a configured limit list may hold more or fewer than four
        // entries. An empty list yields tier 1, and range-inferred weapons are always comum.
        return new Arma(Math.max(1, Math.min(5, tier)), 0, nominal);
    }

    public static String chave(BigDecimal w) {
        // Canonical form has no trailing zeros and no exponent, so 1E+4 and 10000.0 both become
        // "10000".
        return w.stripTrailingZeros().toPlainString();
    }

    private static BigDecimal bd(String s) {
        return new BigDecimal(s);
    }

    /**
     * Teto sub-linear do fluxo em confronto PvP: dano aplicado
     * {@code d = min(w, m·ln(1+w/m))}. A tangente na origem é 1 (dano pequeno quase
     * inalterado) e o resultado nunca passa de {@code w}. Entradas não positivas ⇒ 0.
     */
    public static double comprimirPvp(double w, double m) {
        // Since ln(1+x) ≤ x, m·ln(1+w/m) never exceeds w, and min only guards rounding. Example: w
        // = m = 100 gives about 69.3.
        if (w <= 0.0 || m <= 0.0) return 0.0;
        return Math.min(w, m * Math.log1p(w / m)); // log1p: estável em w << m
    }

    /** PRESET padrão: nominal canônico → {tier, raridade}; cobre os 5 tiers e as 5 raridades. */
    public static final Map<String, int[]> PRESET_PADRAO;
    static {
        // Insertion order is kept so the serialized preset lists entries tier by tier.
        Map<String, int[]> m = new LinkedHashMap<>();
        // linhas = tier (1..5), colunas = raridade (comum, incomum, rara, épica, lendária)
        String[][] tabela = {
                {"2199", "4399", "6599", "8799", "11099"},
                {"21999", "44999", "68699", "91599", "114499"},
                {"124999", "166199", "222339", "295339", "439119"},
                {"408839", "588839", "704999", "1000599", "1229999"},
                {"18229999", "27109999", "37999999", "52999999", "99999999"}
        };
        for (int t = 0; t < 5; t++) {
            for (int r = 0; r < 5; r++) {
                // The row gives tier t+1 and the column gives rarity 0..4. Exótica (5) has no
                // default entry.
                m.put(tabela[t][r], new int[]{t + 1, r});
            }
        }
        PRESET_PADRAO = Collections.unmodifiableMap(m);
    }
}
