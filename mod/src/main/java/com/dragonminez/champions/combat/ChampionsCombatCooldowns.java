package com.dragonminez.champions.combat;

import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Cooldown policy for players (stored in stats) and NPCs (stored in a deadline map). */
public final class ChampionsCombatCooldowns {

    /**
     * Holds only static helpers; not instantiated.
     */
    private ChampionsCombatCooldowns() {
    }

    /** Returns remaining server ticks. */
    public static int remaining(LivingEntity entity, String key, Map<UUID, Long> npcDeadlines, long now) {
        if (entity instanceof ServerPlayer player) {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            return stats == null ? 0 : Math.max(0, stats.getCooldowns().getCooldown(key));
        }
        // NPC deadlines are absolute ticks on the caller's clock. A null entity or a missing entry
        // counts as deadline 0, so it reports no cooldown.
        long deadline = entity == null ? 0L : npcDeadlines.getOrDefault(entity.m_20148_(), 0L);
        // Clamped into [0, Integer.MAX_VALUE]. For example, deadline 150 at now 100 gives 50, and
        // a passed deadline gives 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, deadline - now));
    }

    /** Projects the current remaining cooldown onto the comparable server clock. */
    public static long deadline(LivingEntity entity, String key, Map<UUID, Long> npcDeadlines, long now) {
        // Players store a relative count, so adding now makes both kinds comparable. For example,
        // now 1000 with 40 left gives 1040.
        return now + remaining(entity, key, npcDeadlines, now);
    }

    /** Extends the readiness deadline for players and NPCs; zero clears NPC state. */
    public static void start(LivingEntity entity, String key, int ticks, Map<UUID, Long> npcDeadlines, long now) {
        int duration = Math.max(0, ticks);
        if (entity instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(value -> {
                int before = value.getCooldowns().getCooldown(key);
                // Never shortens an active cooldown.
                int after = Math.max(duration, before);
                value.getCooldowns().setCooldown(key, after);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COOLDOWN,
                        "start player=%s key=%s requested=%d before=%d after=%d now=%d",
                        player.m_20148_(), key, duration, before, after, now);
            });
            return;
        }
        if (entity == null) return;
        // Zero or negative ticks drop the NPC entry. Otherwise merge keeps the later deadline, so
        // NPCs also never get a shorter cooldown.
        if (duration <= 0) npcDeadlines.remove(entity.m_20148_());
        else npcDeadlines.merge(entity.m_20148_(), now + duration, Math::max);
    }

    /**
     * The running cooldowns of a player's stats, key to remaining server ticks, in stored order.
     * Finished (zero) entries are left out; null data gives an empty map.
     */
    public static Map<String, Integer> entries(StatsData data, CombatConfig.ChampionsCombatConfig config, long now) {
        Map<String, Integer> values = new LinkedHashMap<>();
        if (data == null) return values;
        data.getCooldowns().getAllCooldowns().forEach((key, ticks) -> {
            if (key != null && ticks != null && ticks > 0) values.put(key, ticks);
        });
        return values;
    }

    public static void clearExpired(Map<UUID, Long> npcDeadlines, long now) {
        // Entries at or before now already read as 0 in remaining, so pruning only bounds the
        // map's size.
        npcDeadlines.entrySet().removeIf(entry -> entry.getValue() <= now);
    }
}
