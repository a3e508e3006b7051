package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.champions.desafios.servidor.DsEfeitosRun;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.function.UnaryOperator;

import net.minecraft.server.level.ServerPlayer;

/** Mitigação no cálculo EXATO (BigDecimal). */
public final class Mitigacao {

    private Mitigacao() {}

    /**
     * 34 significant digits with HALF_EVEN rounding, used for the floor and ceiling products and
     * for every bisection step.
     */
    private static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);

    /** Stats do jogador (null se indisponível/desconhecido). */
    public static StatsData dados(ServerPlayer player) {
        // Any RuntimeException from the capability lookup becomes null, so callers treat it the
        // same as "no stats".
        try {
            return player == null ? null
                    : StatsProvider.get(StatsCapability.INSTANCE, player).resolve().orElse(null);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /** Mitigação padrão (sem pré-mitigação). Sem stats → identidade. */
    public static UnaryOperator<BigDecimal> de(ServerPlayer player) {
        StatsData d = dados(player);
        // Without stats, damage passes through unchanged.
        if (d == null) return v -> v;
        return v -> d.calculatePostMitigationDamageExact(v, false, BigDecimal.ZERO, false);
    }

    /** Mitigação do Portão, resolvida por {@link DsEfeitosRun}. */
    public static UnaryOperator<BigDecimal> portao(ServerPlayer player, boolean comAcessorio) {
        return DsEfeitosRun.mitigacaoDoPortao(player, comAcessorio);
    }

    /**
     * Trava o mínimo/máximo PÓS-mitigação: só dano FORA da faixa é reajustado (bruto reconstruído só nessa
     * transição). Dentro da faixa, o dano bruto passa intacto.
     */
    public static BigDecimal travar(ServerPlayer player, BigDecimal bruto,
                                    double min, double max, UnaryOperator<BigDecimal> mit) {
        if (player == null || bruto == null) return bruto;
        BigDecimal hp = Vida.maxima(player);
        // A mitigation that throws or returns null counts as zero effective damage, which falls
        // below any positive floor.
        BigDecimal efetivo = seguro(mit, bruto);
        BigDecimal piso = hp.multiply(BigDecimal.valueOf(min), MC);
        BigDecimal teto = hp.multiply(BigDecimal.valueOf(max), MC);
        // The floor is checked before the ceiling, so it wins if min exceeds max. Example: hp
        // 1000, min 0.05, max 0.3 gives floor 50 and ceiling 300; effective 40 is fixed at 50.
        BigDecimal fixo = efetivo.compareTo(piso) < 0 ? piso
                : (efetivo.compareTo(teto) > 0 ? teto : null);
        if (fixo == null) return bruto;                 // já dentro da faixa após mitigar
        if (fixo.signum() <= 0) return BigDecimal.ZERO;  // mínimo zero → totalmente anulado
        BigDecimal reconstruido = DsEfeitosRun.brutoParaSeguro(fixo, mit);
        // If the raw value cannot be rebuilt, the result is zero damage.
        return reconstruido == null ? BigDecimal.ZERO : reconstruido;
    }

    /** Aplica post-mitigation a um TOTAL já planejado. */
    public static BigDecimal depois(UnaryOperator<BigDecimal> mit, BigDecimal total) {
        // A null mitigation leaves the total unchanged.
        return mit == null ? total : seguro(mit, total);
    }

    /** Conveniência: aplica a mitigação PADRÃO do jogador a um TOTAL. */
    public static BigDecimal depois(ServerPlayer player, BigDecimal total) {
        return seguro(de(player), total);
    }

    /** Menor bruto cujo efetivo pós-mitigação ≥ alvo (bisseção no BigDecimal exato). */
    public static BigDecimal brutoPara(BigDecimal alvo, UnaryOperator<BigDecimal> mit) {
        // A null or non-positive target needs no raw damage.
        if (alvo == null || alvo.signum() <= 0) return BigDecimal.ZERO;
        if (mit == null) return alvo;
        BigDecimal lo = alvo;
        BigDecimal hi = alvo;
        BigDecimal dois = BigDecimal.valueOf(2);
        int n = 0;
        // Doubles hi until its effective value reaches the target, stopping after 80 doublings. lo
        // starts at the target, so the result is never below the target. Example: target 100 with
        // a mitigation that halves damage gives hi = 200 after one doubling.
        while (seguro(mit, hi).compareTo(alvo) < 0 && n < 80) {
            lo = hi;
            hi = hi.multiply(dois, MC);
            n++;
        }
        // The target was never reached, so the last doubled value is returned without bisecting.
        if (n >= 80) return hi;
        for (int i = 0; i < 60; i++) {
            BigDecimal mid = lo.add(hi, MC).divide(dois, MC);
            if (seguro(mit, mid).compareTo(alvo) < 0) lo = mid; else hi = mid;
            // Stops early once the gap is at most 1e-9 of hi. Otherwise it stops after 60
            // halvings.
            if (hi.subtract(lo, MC).compareTo(hi.multiply(BigDecimal.valueOf(1e-9), MC)) <= 0) break;
        }
        // CEILING rounding keeps the rounded raw value at or above hi, so its effective value
        // stays at or above the target.
        return hi.round(new MathContext(24, RoundingMode.CEILING));
    }

    /**
     * Garante que o dano depois de mitigado fique entre min e max da vida máxima, reconstruindo o bruto
     * por bisseção quando o efetivo sai da faixa.
     */
    public static BigDecimal travar(ServerPlayer player, BigDecimal dano, double min, double max) {
        if (player == null || dano == null) return dano;
        BigDecimal maxHp = Vida.maxima(player);
        UnaryOperator<BigDecimal> mit = de(player);
        BigDecimal efetivo = seguro(mit, dano);
        BigDecimal lim = maxHp.multiply(BigDecimal.valueOf(min), MC);
        BigDecimal teto = maxHp.multiply(BigDecimal.valueOf(max), MC);
        // Raises raw damage to the smallest value whose effective damage reaches the floor.
        if (efetivo.compareTo(lim) < 0) return brutoPara(lim, mit);   // sobe ao mínimo (mais bruto)
        if (efetivo.compareTo(teto) > 0) return brutoPara(teto, mit); // cai ao máximo (menos bruto)
        return dano;
    }

    /**
     * A null result or a RuntimeException from the mitigation both become zero.
     */
    private static BigDecimal seguro(UnaryOperator<BigDecimal> mit, BigDecimal v) {
        try {
            BigDecimal r = mit.apply(v);
            return r == null ? BigDecimal.ZERO : r;
        } catch (RuntimeException ignored) {
            return BigDecimal.ZERO;
        }
    }
}
