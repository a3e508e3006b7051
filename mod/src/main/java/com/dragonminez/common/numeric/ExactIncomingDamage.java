/*
 * Holds one exact damage amount in a CompoundTag between a store and a single consume, tied to the
 * server tick at which it was stored; consume clears the three keys before deciding, so each
 * stored amount is read at most once.
 */
package com.dragonminez.common.numeric;

import java.math.BigDecimal;

import net.minecraft.nbt.CompoundTag;

/** Single-shot server scratch channel: one hurt event consumes it before another event can observe it. */
public final class ExactIncomingDamage {
    private ExactIncomingDamage() {}

    public static void storeMitigated(CompoundTag tag, BigDecimal amount, long tick) {
        // Negative amounts are stored as zero, and trailing zeros are removed before the plain
        // text is written.
        BigDecimal normalized = ExactNumericPolicy.normalizeComputedDecimal(amount.max(BigDecimal.ZERO));
        tag.m_128359_("ChampionsExactIncomingDamage", normalized.stripTrailingZeros().toPlainString());
        tag.m_128356_("ChampionsExactIncomingDamageAt", tick);
        tag.m_128379_("ChampionsExactMitigated", true);
    }

    public static BigDecimal consume(CompoundTag tag, long tick) {
        long at = tag.m_128454_("ChampionsExactIncomingDamageAt");
        String raw = tag.m_128461_("ChampionsExactIncomingDamage");
        boolean mitigated = tag.m_128471_("ChampionsExactMitigated");
        // All three keys are passed to m_128473_ before any check, so this runs even when the
        // method returns null.
        tag.m_128473_("ChampionsExactIncomingDamage");
        tag.m_128473_("ChampionsExactIncomingDamageAt");
        tag.m_128473_("ChampionsExactMitigated");
        // Accept at most one server tick of skew, but never let abandoned scratch survive.
        if (raw.isBlank() || at != 0L && (at > tick || tick - at > 1L)) return null;
        try {
            BigDecimal amount = ExactNumericPolicy.parseDecimal(raw);
            if (amount.signum() < 0) return null;
            // The mitigated key is written back as true only when the flag was set and a
            // non-negative amount parsed.
            if (mitigated) tag.m_128379_("ChampionsExactMitigated", true);
            return amount;
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }
}
