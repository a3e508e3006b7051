/*
 * Server-side entry points that change a player's progression data by player name: granting addon
 * attribute points once per grant id, and arming or resetting the tutorial practice allowance
 * through TutorialAttributePractice. Each entry point resolves the current server and online
 * player, requires a created character, and reports the outcome as a status string instead of
 * throwing. Ordinary grants add to the exact pending attribute points, then record the grant id in
 * a ledger compound nested in PlayerPersisted, then publish the state via StatsEvents. The
 * tutorial grant id is redirected to ensureTutorialPractice, and its statuses are mapped onto
 * grant statuses.
 */
package com.dragonminez.champions.api.numeric;

import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsEvents;

import java.math.BigInteger;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Progression operations for Champions addons. */
public final class ChampionsProgressionApi {
    /**
     * Same key as TutorialAttributePractice.LEDGER, so addon grants and the tutorial grant share
     * one ledger.
     */
    private static final String LEDGER = "ChampionsAttributeGrants";
    private ChampionsProgressionApi() {}

    public static boolean validGrant(String grantId, int points) {
        // Ids must be at most 96 characters of the form namespace:path, using lowercase letters,
        // digits, underscore, dot and hyphen, with slashes also allowed in the path;
        // "tutorial:champions_start_v1/practice" passes. Points must lie in 1..100000.
        return grantId != null && grantId.length() <= 96
            && grantId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && points > 0 && points <= 100_000;
    }

    /**
     * Grant an addon's attribute points exactly once. The grant is recorded in a
     * ledger inside the player's {@code PlayerPersisted} compound after the points
     * have been added to the exact resource.
     */
    public static String grantAttributePointsOnce(String playerName, String grantId, int points) {
        if (!validGrant(grantId, points)) return "invalid";
        if (TutorialAttributePractice.GRANT_ID.equals(grantId)) {
            // Only exactly 60 points are accepted for the tutorial grant, matching the six stats
            // times ten practice points that the fresh arming writes to the ledger.
            if (points != 60) return "invalid";
            String result = ensureTutorialPractice(playerName);
            // Freshly armed or migrated state counts as a new grant, and existing or exhausted
            // state as already granted; failures such as "offline" pass through unchanged.
            return switch (result) {
                case "armed", "migrated" -> "granted";
                case "already_armed", "legacy_exhausted" -> "already_granted";
                default -> result;
            };
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || playerName == null) return "unavailable";
        ServerPlayer player = server.m_6846_().m_11255_(playerName);
        if (player == null) return "offline";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return "not_created";
        CompoundTag persisted = player.getPersistentData();
        CompoundTag persistent = persisted.m_128469_("PlayerPersisted");
        CompoundTag ledger = persistent.m_128469_(LEDGER);
        // A repeated grant id returns before any points change, which is what makes the grant
        // once-only; the ledger is capped at 128 entries.
        if (ledger.m_128441_(grantId)) return "already_granted";
        if (ledger.m_128440_() >= 128) return "ledger_full";
        final BigInteger next;
        try {
            // The new total is validated before anything is written, so "overflow" leaves both the
            // points and the ledger untouched.
            next = ExactNumericPolicy.requireInteger(data.getResources().getPendingAttributePointsExact()
                .add(BigInteger.valueOf(points)));
        } catch (IllegalArgumentException ignored) { return "overflow"; }
        // Points are set first, then the ledger entry stores the granted amount, and the nested
        // compounds are written back outward into the player's persistent data before the state is
        // published.
        data.getResources().setPendingAttributePointsExact(next);
        ledger.m_128405_(grantId, points);
        persistent.m_128365_(LEDGER, ledger);
        persisted.m_128365_("PlayerPersisted", persistent);
        StatsEvents.publishCurrentState(player, data);
        return "granted";
    }

    /** Forget and re-arm the tutorial practice state. */
    public static String resetTutorialPractice(String playerName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || playerName == null) return "unavailable";
        ServerPlayer player = server.m_6846_().m_11255_(playerName);
        if (player == null) return "offline";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return "not_created";
        // Forgetting removes both the practice state and the tutorial ledger entry, so the
        // following ensure treats the player as never granted and arms a fresh allowance; the
        // state is published unconditionally.
        TutorialAttributePractice.forget(player);
        String result = TutorialAttributePractice.ensure(player, data);
        StatsEvents.publishCurrentState(player, data);
        return result;
    }

    /** Ensure the tutorial practice state and publish it when it was created or changed. */
    public static String ensureTutorialPractice(String playerName) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_() || playerName == null) return "unavailable";
        ServerPlayer player = server.m_6846_().m_11255_(playerName);
        if (player == null) return "offline";
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (data == null || !data.getStatus().isHasCreatedCharacter()) return "not_created";
        // 10 is the NBT compound tag type
        boolean existing = player.getPersistentData().m_128469_("PlayerPersisted")
            .m_128425_(TutorialAttributePractice.STATE, 10);
        CompoundTag before = TutorialAttributePractice.snapshot(player, data);
        String result = TutorialAttributePractice.ensure(player, data);
        // Publishing is skipped when the state already existed and no stat's remaining credit
        // changed.
        if (!existing || !before.equals(TutorialAttributePractice.snapshot(player, data))) {
            StatsEvents.publishCurrentState(player, data);
        }
        return result;
    }

}
