/*
 * Holds the static limits that ChampionsCombatEffectsApi uses to validate new effects, cap storage
 * and classify stored effects as debuffs.
 */
package com.dragonminez.champions.api.combat;

import java.math.BigDecimal;
import java.util.Set;

final class CombatEffectLimits {
    private static final Set<String> KINDS = Set.of("incoming","outgoing","next_incoming","penetration","own_penetration","speed","mining");
    /**
     * Values must lie between 0 and 1 for the penetration kinds and between 0 and 10 otherwise, so
     * speed 12 or penetration 1.5 is refused.
     */
    static boolean valid(String key, String kind, int seconds, BigDecimal value) {
        return key != null && key.length() <= 96 && key.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                && kind != null && KINDS.contains(kind) && seconds >= 1 && seconds <= 600
                && value != null && value.signum() >= 0 && value.compareTo(BigDecimal.valueOf(kind.equals("penetration") || kind.equals("own_penetration") ? 1L : 10L)) <= 0;
    }
    /**
     * Speed below 1, incoming above 1 and any positive penetration count as debuffs; other kinds
     * never do.
     */
    static boolean debuff(String kind, BigDecimal value) { return kind.equals("speed") && value.compareTo(BigDecimal.ONE) < 0 || kind.equals("incoming") && value.compareTo(BigDecimal.ONE) > 0 || kind.equals("penetration") && value.signum() > 0; }
    static boolean room(int totalEntities, int currentEntityEffects, boolean hasEntity, boolean hasKey) { return (hasEntity || totalEntities < 4096) && (hasKey || currentEntityEffects < 32); }
}
