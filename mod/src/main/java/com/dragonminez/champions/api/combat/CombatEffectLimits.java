/*
 * Static checks for combat effect requests: whether the effect id, modifier kind, duration and
 * value are in range, whether a value makes a modifier a debuff, and whether the entity and rule
 * counts leave room for one more entry.
 */
package com.dragonminez.champions.api.combat;

import java.math.BigDecimal;
import java.util.Set;

final class CombatEffectLimits {
    private static final Set<String> KINDS = Set.of("incoming", "outgoing", "next_incoming", "penetration", "speed", "mining");

    /**
     * The value must lie between 0 and a cap of 1 for penetration or 10 for other kinds, so
     * penetration 1.5 fails while speed 1.5 passes; durations run from 1 to 600.
     */
    static boolean valid(String effect, String modifier, int duration, BigDecimal value) {
        return effect != null && effect.length() <= 96 && effect.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                && modifier != null && KINDS.contains(modifier) && duration >= 1 && duration <= 600 && value != null
                && value.signum() >= 0 && value.compareTo(BigDecimal.valueOf(modifier.equals("penetration") ? 1L : 10L)) <= 0;
    }

    /**
     * Expects non-null arguments; speed 0.5 counts as a debuff, incoming 0.5 does not, and any
     * positive penetration does.
     */
    static boolean debuff(String modifier, BigDecimal value) {
        return modifier.equals("speed") && value.compareTo(BigDecimal.ONE) < 0
                || modifier.equals("incoming") && value.compareTo(BigDecimal.ONE) > 0
                || modifier.equals("penetration") && value.signum() > 0;
    }

    /**
     * Updating an existing entity or rule always fits, while a new one needs fewer than 4096
     * entities or fewer than 32 rules.
     */
    static boolean room(int entities, int rules, boolean updateEntity, boolean updateRule) {
        return (updateEntity || entities < 4096) && (updateRule || rules < 32);
    }
}
