package com.dragonminez.champions.armas.sintonia;

import com.dragonminez.champions.api.numeric.ChampionsNumberFormatApi;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

/**
 * Camada de apresentação da Sintonia.
 *
 * Traduz o produto do motor (`Resultado`) no conteúdo do bloco: o número da Sintonia, a barra, o selo e as linhas.
 * A decisão (estado/Sintonia/dano) vive em {@link ArmasSintonia}; aqui só formatação — números curtos, barra, romanos.
 *
 * O {@link Bloco} é um {@link TooltipComponent}.
 */
public final class ArmasSintoniaVista {

    /** Ouro (título de Dominada). */
    public static final int GOLD = 0xEBC568;
    /** Sintonia em andamento — ciano. */
    public static final int CYAN = 0x94CFE2;
    /** Corpo. */
    public static final int TEXT = 0xE4EDF3;
    /** Esmaecido. */
    public static final int MUTED = 0x8C9DAC;
    /** Ressonância e selo de Maestria. */
    public static final int GREEN = 0x92CBA8;
    /** Atenção: sintonia baixa. */
    public static final int ORANGE = 0xEB9B7D;

    /**
     * Index equals value, so romano(n) can read ROMANO[n] directly for 0–10. "0" fills slot zero.
     */
    private static final String[] ROMANO = {"0", "I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};

    private ArmasSintoniaVista() {}

    /**
     * O bloco de sintonia pronto pra desenhar: título + selo + barra + linhas.
     * <p>{@code barra} é o preenchimento (0–1); {@code barraA}/{@code barraB} são as cores (RGB 24-bit) da barra.
     */
    public record Bloco(Component titulo, int corTitulo, Component selo, int corSelo, double barra, int barraA, int barraB, List<Linha> linhas) implements TooltipComponent {}

    /** Uma linha do bloco: componente traduzido + cor. */
    public record Linha(Component texto, int cor) {}

    /** Romano de um rank/maestria/tier ({@code 3 -> "III"}); fora da faixa cai no número. */
    public static String romano(int n) {
        return n >= 0 && n < ROMANO.length ? ROMANO[n] : Integer.toString(n);
    }

    /**
     * Número curto com 3 figuras significativas (negativos viram zero); se o formatador não devolver nada, cai no
     * inteiro. Com {@code virgula} o separador decimal vira vírgula, senão fica o ponto.
     */
    public static String num(BigDecimal v, boolean virgula) {
        // Negatives clamp to zero, then round to 3 significant figures before formatting (12345 ->
        // 1.23E+4, i.e. 12300).
        String s = ChampionsNumberFormatApi.formatCompact(v.max(BigDecimal.ZERO).round(new MathContext(3, RoundingMode.HALF_UP)), 3);
        if (s == null || s.isEmpty()) {
            // The fallback drops the fraction of v without rounding (12.9 -> "12").
            s = v.toBigInteger().toString();
        }
        // Every '.' in the formatted text becomes a comma, not just the first.
        return virgula ? s.replace('.', ',') : s;
    }

    /** Percentual da Sintonia: inteiro — {@code 42%}; nunca mostra 0% pra um valor positivo ({@code "<1%"}). */
    public static String pct(double s) {
        // Values at or above 1 cap at "100%", and values at or below 0 floor at "0%".
        if (s >= 1.0) return "100%";
        if (s <= 0.0) return "0%";
        // Tolera percentuais quase-exatos (0.57 = 56,999…).
        int v = (int) Math.floor(s * 100.0 + 1e-9);
        // Small positives such as 0.004 give v = 0 and show "<1%", never "0%".
        return v < 1 ? "<1%" : v + "%";
    }

    /**
     * Percentual de uma fração (0–1): multiplica por 100 com uma casa decimal, tira o final {@code .0} redundante,
     * preserva o resto (48, 48.5, 50). Usar pra ressonância e afins.
     */
    public static String pctRes(double rho, boolean virgula) {
        // Rounds to one decimal of the percentage: 0.4849 -> round(484.9) = 485 -> 48.5.
        double v = Math.round(rho * 1000.0) / 10.0;
        // Whole values print as integers, so 0.48 -> 48.0 shows "48".
        String s = (v == Math.floor(v)) ? Integer.toString((int) v) : (virgula ? Double.toString(v).replace('.', ',') : Double.toString(v));
        return s + "%";
    }

    /** A linha do tooltip com {@code Tier N • Raridade} (raridade limitada a 0–5). */
    public static Component linhaTier(ArmasSintonia.Arma a) {
        // Clamping keeps the key at raridade.0 through raridade.5 for any raridade value.
        return Component.m_237110_("dmz.armas.sintonia.tier", new Object[]{
                romano(a.tier()), Component.m_237115_("dmz.armas.sintonia.raridade." + Math.max(0, Math.min(5, a.raridade())))});
    }

    /**
     * Monta o {@link Bloco} da Sintonia pra (arma × portador) — {@code null} se a arma é LIVRE (não tem Sintonia).
     * <p>Rótulos por estado: DOMINADA "Dominada 100%" ouro com barra cheia; RESSONANDO "Ressonância" verde com o
     * percentual no selo; nos demais "Sintonia N%" ciano (laranja se baixa) com a barra na própria Sintonia.
     */
    public static Bloco montar(ArmasSintonia.Config c, ArmasSintonia.Arma a, int maestria, BigDecimal poder) {
        return montar(c, a, maestria, poder, false);
    }

    /** {@link #montar(ArmasSintonia.Config, ArmasSintonia.Arma, int, BigDecimal)} com a escolha do separador decimal:
     *  {@code virgula} usa vírgula, senão ponto. */
    public static Bloco montar(ArmasSintonia.Config c, ArmasSintonia.Arma a, int maestria, BigDecimal poder, boolean virgula) {
        ArmasSintonia.Resultado r = ArmasSintonia.calcular(c, a, new ArmasSintonia.Portador(maestria, poder), false);
        List<Linha> l = new ArrayList<>();
        Component seuPoder = Component.m_237110_("dmz.armas.sintonia.seu_poder", new Object[]{num(poder, virgula)});
        switch (r.estado()) {
            // LIVRE returns null, discarding the list and seuPoder built above.
            case LIVRE: return null;
            case RESSOANDO: {
                // A Ressonância vira o título (e a cor) no lugar de "Sintonia"; o percentual vai no selo e a barra fica cheia.
                l.add(new Linha(Component.m_237110_("dmz.armas.sintonia.contra_criaturas", new Object[]{num(r.efetivo(), virgula)}), TEXT));
                l.add(new Linha(Component.m_237115_("dmz.armas.sintonia.nunca_atras"), MUTED));
                l.add(new Linha(seuPoder, MUTED));
                return new Bloco(Component.m_237115_("dmz.armas.sintonia.ressonancia"), GREEN,
                        Component.m_237110_("dmz.armas.sintonia.selo_ressonancia", new Object[]{pctRes(r.ressonancia(), virgula)}),
                        GREEN, 1.0, 0x5D9A78, GREEN, l);
            }
            case DOMINADA: {
                // A sintonia cravou em 100%: título "Dominada 100%" ouro, barra cheia. Sem a linha "plena em N".
                l.add(new Linha(Component.m_237110_("dmz.armas.sintonia.para_voce", new Object[]{num(r.efetivo(), virgula)}), TEXT));
                l.add(new Linha(Component.m_237115_("dmz.armas.sintonia.rende_tudo"), MUTED));
                l.add(new Linha(seuPoder, MUTED));
                return new Bloco(Component.m_237110_("dmz.armas.sintonia.dominada", new Object[]{"100%"}), GOLD,
                        Component.m_237110_("dmz.armas.sintonia.selo_maestria", new Object[]{romano(maestria)}),
                        GREEN, 1.0, 0xC99A3E, GOLD, l);
            }
            default: {
                // Demais estados: a barra mostra a Sintonia; abaixo de 10% o título e a barra ficam em tom de atenção.
                // A zero ratio never reaches full, so the "plena em" line is left out.
                double razao = c.razao(a.tier(), a.raridade());
                BigDecimal plena = razao == 0 ? null : a.nominal().divide(BigDecimal.valueOf(razao), java.math.MathContext.DECIMAL64);
                // Strict bound: exactly 0.10 keeps the cyan colors.
                boolean baixa = r.sintonia() < 0.10;
                int cor = baixa ? ORANGE : CYAN;
                l.add(new Linha(Component.m_237110_("dmz.armas.sintonia.para_voce", new Object[]{num(r.efetivo(), virgula)}), TEXT));
                if (plena != null) l.add(new Linha(Component.m_237110_("dmz.armas.sintonia.plena_em", new Object[]{romano(a.tier()), num(plena, virgula)}), MUTED));
                l.add(new Linha(seuPoder, MUTED));
                // Only PLENA gets the full seal. Every other state here shows the growing seal.
                return new Bloco(Component.m_237110_("dmz.armas.sintonia.sintonia", new Object[]{pct(r.sintonia())}), cor,
                        Component.m_237115_(r.estado() == ArmasSintonia.Estado.PLENA ? "dmz.armas.sintonia.selo_plena" : "dmz.armas.sintonia.selo_cresce"),
                        MUTED, r.sintonia(),
                        baixa ? 0xA5674F : 0x4F8FA6, cor, l);
            }
        }
    }
}
