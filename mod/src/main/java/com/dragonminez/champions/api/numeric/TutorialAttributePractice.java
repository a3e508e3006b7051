/*
 * Tracks a per-stat practice allowance in a STATE compound inside PlayerPersisted, beside the
 * grant ledger shared with ChampionsProgressionApi. ensure arms it once: a fresh player gets, for
 * each of the six stats, the stat's gap to 1000 (capped at 10) within a total budget of 60, while
 * a player whose ledger already holds the grant but has no state is migrated by converting
 * leftover pending attribute points into credits. remaining and consume read and decrement the
 * credits, and snapshot gathers the remaining values for comparison and sync. Credits are clamped
 * to 0..10 and to the current gap, so raising a stat shrinks its allowance.
 */
package com.dragonminez.champions.api.numeric;

import com.dragonminez.common.stats.StatsData;

import java.math.BigInteger;
import java.util.List;
import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Per-stat practice allowance for the tutorial's opening attribute spend.
 *
 * <p>The grant is recorded once in {@code ChampionsAttributeGrants}. Each of the
 * six stats keeps up to ten practice points, limited by how far the stat still
 * is from the target value.</p>
 */
public final class TutorialAttributePractice {
    public static final String GRANT_ID = "tutorial:champions_start_v1/practice";
    public static final String SYNC_KEY = "TutorialAttributePractice";
    static final String LEDGER = "ChampionsAttributeGrants";
    static final String STATE = "ChampionsTutorialAttributePractice";
    public static final List<String> STATS = List.of("STR", "SKP", "RES", "VIT", "PWR", "ENE");

    private static final BigInteger BASELINE = BigInteger.valueOf(990L);
    private static final BigInteger TARGET = BigInteger.valueOf(1000L);
    private static final BigInteger TEN = BigInteger.TEN;

    private TutorialAttributePractice() {}

    /**
     * Runs the compound-level ensure with live stat lookups and pending points, then removes the
     * converted points from pending so migrated credit is not counted twice, and writes
     * PlayerPersisted back.
     */
    static String ensure(ServerPlayer player, StatsData data) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        EnsureResult result = ensure(persisted, data::getCurrentStatValueExact,
            data.getResources().getPendingAttributePointsExact());
        if (result.converted() > 0) {
            data.getResources().removePendingAttributePoints(result.converted());
        }
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
        return result.status();
    }

    static EnsureResult ensure(CompoundTag persisted, Function<String, BigInteger> currentValue,
                               BigInteger pendingPoints) {
        // 10 is the NBT compound tag type
        if (persisted.m_128425_(STATE, 10)) {
            CompoundTag state = persisted.m_128469_(STATE);
            for (String stat : STATS) {
                state.m_128405_(stat, remaining(state, stat, currentValue.apply(stat)));
            }
            return new EnsureResult(state.m_128471_("LegacyShortfall")
                ? "legacy_exhausted" : "already_armed", 0);
        }
        CompoundTag ledger = persisted.m_128469_(LEDGER);
        boolean legacyGranted = ledger.m_128441_(GRANT_ID);
        // A legacy ledger amount is clamped to 0..60; without a ledger entry the full 60 applies.
        int legacyTotal = legacyGranted
            ? Math.max(0, Math.min(60, ledger.m_128451_(GRANT_ID))) : 60;
        int budget = legacyTotal;
        BigInteger surplus = BigInteger.ZERO;
        // Surplus sums each stat's excess over 990; for example, STR at 995 with the rest at 990
        // gives 5.
        for (String stat : STATS) {
            BigInteger value = currentValue.apply(stat);
            surplus = surplus.add(value.subtract(BASELINE).max(BigInteger.ZERO));
        }
        if (legacyGranted) {
            // An earlier grant only covers what was neither spent nor already moved into the stats
            budget = BigInteger.valueOf(legacyTotal)
                .subtract(surplus).max(BigInteger.ZERO)
                .min(pendingPoints.max(BigInteger.ZERO)).intValueExact();
        }
        CompoundTag state = new CompoundTag();
        int needed = 0;
        int assigned = 0;
        // Credits are handed out in STATS order until the budget runs out: a budget of 25 with
        // every stat at 990 gives 10, 10, 5, 0, 0, 0. A fresh budget of 60 always covers all six
        // gaps.
        for (String stat : STATS) {
            int gap = gap(currentValue.apply(stat));
            needed += gap;
            int credit = Math.min(gap, budget - assigned);
            state.m_128405_(stat, credit);
            assigned += credit;
        }
        // A shortfall is only possible when migrating, and it is stored so that later calls keep
        // reporting "legacy_exhausted".
        boolean exhausted = legacyGranted && assigned < needed;
        state.m_128379_("LegacyShortfall", exhausted);
        persisted.m_128365_(STATE, state);
        // Only a fresh arming writes 60 to the ledger; an existing legacy entry keeps its recorded
        // amount.
        if (!legacyGranted) ledger.m_128405_(GRANT_ID, 60);
        persisted.m_128365_(LEDGER, ledger);
        return new EnsureResult(exhausted ? "legacy_exhausted"
            : legacyGranted ? "migrated" : "armed", legacyGranted ? assigned : 0);
    }

    /**
     * With both the state and the ledger entry removed, the next ensure follows the fresh-grant
     * path.
     */
    static void forget(ServerPlayer player) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128473_(STATE);
        CompoundTag ledger = persisted.m_128469_(LEDGER);
        ledger.m_128473_(GRANT_ID);
        persisted.m_128365_(LEDGER, ledger);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    public static int remaining(ServerPlayer player, StatsData data, String stat) {
        CompoundTag state = player.getPersistentData().m_128469_("PlayerPersisted")
            .m_128469_(STATE);
        return remaining(state, stat, data.getCurrentStatValueExact(stat));
    }

    static int remaining(CompoundTag state, String stat, BigInteger currentValue) {
        if (!STATS.contains(stat)) return 0;
        // Stored credits are clamped to 0..10 and then to the current gap: stored 10 with the stat
        // at 996 gives 4, and any stat outside STATS gives 0.
        int stored = Math.max(0, Math.min(10, state.m_128451_(stat)));
        return Math.min(stored, gap(currentValue));
    }

    private static int gap(BigInteger value) {
        // Gap is 1000 minus the value, clamped to 0..10: 993 gives 7, 985 gives 10 and 1200 gives
        // 0.
        return TARGET.subtract(value).max(BigInteger.ZERO).min(TEN).intValueExact();
    }

    public static void consume(ServerPlayer player, String stat, int amount) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        consume(persisted.m_128469_(STATE), stat, amount);
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    static void consume(CompoundTag state, String stat, int amount) {
        // Unknown stats and non-positive amounts are ignored; the credit floors at 0 but is not
        // clamped to the gap here.
        if (!STATS.contains(stat) || amount <= 0) return;
        int current = Math.max(0, Math.min(10, state.m_128451_(stat)));
        state.m_128405_(stat, Math.max(0, current - amount));
    }

    public static CompoundTag snapshot(ServerPlayer player, StatsData data) {
        CompoundTag values = new CompoundTag();
        // Without a created character the snapshot is empty.
        if (data.getStatus().isHasCreatedCharacter()) {
            for (String stat : STATS) values.m_128405_(stat, remaining(player, data, stat));
        }
        return values;
    }

    /**
     * Pairs the status string with the number of pending points converted into credits, which is
     * nonzero only when migrating.
     */
    record EnsureResult(String status, int converted) {}
}
