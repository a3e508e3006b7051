/*
 * Records positive damage in the stats ledgers of the players involved, then forwards the same hit
 * to an optional floating-text API that is found by reflection. record updates the attacker's
 * ledger as dealt and the target's ledger as taken, each only when that side is a ServerPlayer,
 * and emits a trace line when tracing is on. committed always runs record first. It then looks up
 * the reporting method once, caches it in static fields shared by every call, and invokes it on
 * each later call.
 */
package com.dragonminez.champions.instance;

import com.dragonminez.champions.combat.ChampionsDamageTrace;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ChampionsCoreCombatFeedback {
    /**
     * Set before the lookup runs, so a missing class or method is looked for only once per run and
     * report simply stays null afterwards.
     */
    private static boolean resolved;
    private static Method report;
    private static boolean warned;

    private ChampionsCoreCombatFeedback() {
    }

    public static void record(LivingEntity attacker, LivingEntity target, BigDecimal amount) {
        // Self-damage and amounts of zero or below leave both ledgers untouched.
        if (amount == null || amount.signum() <= 0 || attacker == target) {
            return;
        }
        if (attacker instanceof ServerPlayer player) {
            // The boolean passed to recordCommittedDamage is true for the attacker side and false
            // for the target side below.
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(stats -> stats.recordCommittedDamage(amount, true));
        }
        if (target instanceof ServerPlayer player) {
            StatsProvider.get(StatsCapability.INSTANCE, player)
                    .ifPresent(stats -> stats.recordCommittedDamage(amount, false));
            if (ChampionsDamageTrace.enabled()) {
                ChampionsDamageTrace.report(player, "ledger recorded amount=" + amount.toPlainString()
                        + " takenNow=" + ChampionsDamageTrace.taken(player));
            }
        }
    }

    public static void committed(LivingEntity attacker, LivingEntity target, BigDecimal amount, UUID id) {
        record(attacker, target, amount);
        try {
            if (!resolved) {
                resolved = true;
                report = Class.forName("com.dbchampions.core.api.ChampionsFloatingTextApi")
                        .getMethod("reportCommittedDamage", LivingEntity.class, LivingEntity.class, String.class, String.class);
            }
            if (report != null) {
                // The method is static, hence the null receiver; amount and id are passed as plain
                // strings.
                report.invoke(null, attacker, target, amount.toPlainString(), id.toString());
            }
        } catch (ClassNotFoundException | NoSuchMethodException ignored) {
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Only the first unexpected failure is logged, so a repeatedly broken API does not
            // flood the log on every hit.
            if (!warned) {
                warned = true;
                LogUtils.getLogger().warn("Unable to publish committed combat feedback", exception);
            }
        }
    }
}
