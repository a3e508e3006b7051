/*
 * Tracks combat cooldowns in two stores. Players keep a remaining-tick count per script in their
 * stats capability. Any other living entity keeps one absolute deadline tick in a caller-owned map
 * keyed by its UUID, whatever the script. remaining reads whichever store applies, and deadline
 * turns that into an absolute tick. start only lengthens a running cooldown; the one exception is
 * that a non-positive request clears an NPC's entry. The map's owner must call clearExpired, or
 * old deadlines stay in the map.
 */
package com.dragonminez.champions.combat;

import com.dragonminez.champions.fight.tempo.TempoCombate;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ChampionsCombatCooldowns {
    private ChampionsCombatCooldowns() {}

    /**
     * Never negative. It returns 0 for a player without stats data, for a null source, and for an
     * NPC with no entry.
     */
    public static int remaining(LivingEntity source, String script, Map<UUID, Long> npcByTick, long now) {
        if (source instanceof ServerPlayer player) {
            StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            return data == null ? 0 : Math.max(0, data.getCooldowns().getCooldown(script));
        }
        long deadline = source == null ? 0L : npcByTick.getOrDefault(source.m_20148_(), 0L);
        // For example, a deadline of 1000 at now 940 gives 60. A deadline already passed gives 0.
        return (int) Math.max(0L, Math.min(Integer.MAX_VALUE, deadline - now));
    }

    public static long deadline(LivingEntity source, String script, Map<UUID, Long> npcByTick, long now) {
        return now + remaining(source, script, npcByTick, now);
    }

    public static void start(LivingEntity source, String script, int requestedTicks,
                             Map<UUID, Long> npcByTick, long now) {
        int ticks = Math.max(0, requestedTicks);
        if (source instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(data -> {
                int before = data.getCooldowns().getCooldown(script);
                // Taking the larger value means a shorter request never cuts a running cooldown:
                // before 40 and requested 10 stays at 40.
                int after = Math.max(ticks, before);
                data.getCooldowns().setCooldown(script, after);
                ChampionsCombatDebug.server(ChampionsCombatDebug.Category.COOLDOWN,
                        "start player=%s key=%s requested=%d before=%d after=%d now=%d",
                        player.m_20148_(), script, ticks, before, after, now);
            });
            return;
        }
        if (source == null) {
            return;
        }
        // A non-positive request ends an NPC cooldown at once, while for a player it leaves the
        // stored count unchanged.
        if (ticks <= 0) {
            npcByTick.remove(source.m_20148_());
        } else {
            // The requested ticks pass through TempoCombate before being added to now. Merging
            // with max keeps whichever deadline is later.
            npcByTick.merge(source.m_20148_(),
                    now + TempoCombate.ticksDoServidor(TempoCombate.recargas(), ticks),
                    Math::max);
        }
    }

    public static void clearExpired(Map<UUID, Long> npcByTick, long now) {
        npcByTick.entrySet().removeIf(entry -> entry.getValue() <= now);
    }
}
