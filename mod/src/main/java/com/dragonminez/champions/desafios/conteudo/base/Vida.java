package com.dragonminez.champions.desafios.conteudo.base;

import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Utilitário de vida/dano exatos para os desafios. Usa o serviço de
 * precisão quando o alvo é gerenciado. Cada método tem fallback em double
 * para alvos NÃO gerenciados (ou quando o serviço falha).
 */
public final class Vida {
    private Vida() {}

    /**
     * Every exact multiply and divide in this class uses this context: 34 significant digits with
     * HALF_EVEN rounding.
     */
    public static final MathContext MC = new MathContext(34, RoundingMode.HALF_EVEN);

    /** Vida atual exata (BigDecimal). */
    public static BigDecimal atual(LivingEntity e) {
        if (e == null) return BigDecimal.ZERO;
        // Any RuntimeException from the service drops to the entity's double value, so a failing
        // service degrades instead of throwing.
        try { if (ChampionsExactHealthService.isManaged(e)) return ChampionsExactHealthService.current(e); }
        catch (RuntimeException ignored) {}
        return BigDecimal.valueOf(e.m_21223_());
    }

    /** Vida máxima exata (≥1). */
    public static BigDecimal maxima(LivingEntity e) {
        if (e == null) return BigDecimal.ONE;
        // Both paths floor at 1, so fracao never divides by zero.
        try { if (ChampionsExactHealthService.isManaged(e)) return ChampionsExactHealthService.maximum(e).max(BigDecimal.ONE); }
        catch (RuntimeException ignored) {}
        return BigDecimal.valueOf(Math.max(1.0f, e.m_21233_()));
    }

    /** Fração vida/vida-máx em [0,1] (sem perda de precisão). */
    public static double fracao(LivingEntity e) {
        BigDecimal max = maxima(e);
        if (max.signum() <= 0) return 0.0;
        // Clamped because current can sit outside [0, max]; e.g. 150 of 100 gives 1.0.
        return Math.max(0.0, Math.min(1.0, atual(e).divide(max, MC).doubleValue()));
    }

    /**
     * Aplica vida máxima (e opcionalmente a vida atual) exatas. Alvos
     * não-gerenciados, ou o modo LEGACY, também usam o caminho double.
     */
    public static void aplicar(LivingEntity e, BigDecimal max, BigDecimal cur) {
        if (e == null || max == null) return;
        BigDecimal m = max.max(BigDecimal.ONE);
        // A null cur means full health; cur is then kept in [1, m]. E.g. max 0.5 and cur 5 give m
        // = 1 and c = 1.
        BigDecimal c = (cur == null ? m : cur).max(BigDecimal.ONE).min(m);
        boolean definiu = false;
        try {
            if (ChampionsExactHealthService.isManaged(e)) {
                ChampionsExactHealthService.setMaximum(e, m);
                ChampionsExactHealthService.setCurrent(e, c);
                definiu = true;
            }
        } catch (RuntimeException ignored) {}
        // In LEGACY mode the double attribute is written even after the exact service succeeded,
        // so both stay in step.
        if (!definiu || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            if (e.m_21051_(Attributes.f_22276_) != null) {
                // Saturated conversion and a 1e9 cap keep huge exact values from overflowing the
                // double attribute.
                e.m_21051_(Attributes.f_22276_).m_22100_(Math.min(1e9, ExactNumericPolicy.toDoubleSaturated(m)));
                // Written after the maximum, so current is clamped against the new maximum.
                e.m_21153_((float) Math.min(e.m_21233_(), ExactNumericPolicy.toDoubleSaturated(c)));
            }
        }
    }

    /** Define a vida ATUAL exata (mínimo 1). */
    public static void atual(LivingEntity e, BigDecimal cur) {
        if (e == null || cur == null) return;
        try {
            // The managed path floors at 1 but is not capped at the maximum; the double path
            // clamps to [1, max].
            if (ChampionsExactHealthService.isManaged(e)) { ChampionsExactHealthService.setCurrent(e, cur.max(BigDecimal.ONE)); return; }
        } catch (RuntimeException ignored) {}
        e.m_21153_(Math.max(1.0f, Math.min(e.m_21233_(), cur.floatValue())));
    }

    /** Cura uma fração da vida máxima (exata). */
    public static void curar(LivingEntity e, double frac) {
        // Fractions above 1 heal at most the whole maximum; dead targets are skipped.
        if (e == null || frac <= 0 || !e.m_6084_()) return;
        BigDecimal max = maxima(e);
        BigDecimal cura = max.multiply(BigDecimal.valueOf(Math.min(1.0, frac)), MC);
        try { if (ChampionsExactHealthService.isManaged(e)) { ChampionsExactHealthService.heal(e, cura); return; } }
        catch (RuntimeException ignored) {}
        e.m_5634_(cura.floatValue());
    }

    /** Reduz a vida atual exata para no máximo uma fração da vida máxima. */
    public static void reduzirA(LivingEntity e, double frac) {
        if (e == null || !e.m_6084_()) return;
        BigDecimal max = maxima(e);
        // Fraction clamped to [0.01, 1]; e.g. max 1000 and frac 0 give a target of 10.
        BigDecimal alvo = max.multiply(BigDecimal.valueOf(Math.max(0.01, Math.min(1.0, frac))), MC);
        BigDecimal cur = atual(e);
        // Only ever lowers; health already under the target is untouched.
        if (cur.compareTo(alvo) > 0) atual(e, alvo);
    }

    /**
     * Causa dano direto de uma fração (até 95%) da vida máxima exata do alvo.
     * Se o serviço exato falhar, cai no dano vanilla.
     */
    public static boolean ferirDireto(LivingEntity fonte, ServerPlayer alvo, double frac, String modo) {
        if (alvo == null || !alvo.m_6084_() || frac <= 0) return false;
        // Capped at 95% of the maximum; e.g. max 2000 and frac 1.0 give 1900.
        BigDecimal dano = maxima(alvo).multiply(BigDecimal.valueOf(Math.min(0.95, frac)), MC);
        try {
            // With no source the target is its own source; a null modo gives tag suffix
            // "explosao".
            return ChampionsExactHealthService.damage(fonte != null ? fonte : alvo, alvo, dano,
                    alvo.m_269291_().m_269425_(), true, UUID.randomUUID(),
                    "dragonminez:desafio_" + (modo == null ? "explosao" : modo));
        } catch (RuntimeException ignored) {
            // Used only on an exception; a false result from the service is returned as is.
            return alvo.m_6469_(alvo.m_269291_().m_269425_(), dano.floatValue());
        }
    }

    /** Multiplica a vida máxima e a vida atual pelo mesmo fator. */
    public static void multiplicar(LivingEntity e, double fator) {
        // Non-positive factors and factors within 1e-6 of 1 are no-ops, which skips the LEGACY
        // double write too.
        if (e == null || fator <= 0 || Math.abs(fator - 1.0) < 1e-6) return;
        BigDecimal f = BigDecimal.valueOf(fator);
        BigDecimal max = maxima(e).multiply(f, MC);
        BigDecimal cur = atual(e).multiply(f, MC);
        // Same factor on both keeps the ratio, except where aplicar floors values at 1.
        aplicar(e, max, cur);
    }
}
