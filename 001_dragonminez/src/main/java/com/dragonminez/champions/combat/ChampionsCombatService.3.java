package com.dragonminez.champions.combat;

import com.dragonminez.champions.network.ChampionsCombatStateS2C;
import com.dragonminez.champions.network.GrabPresentationS2C;
import com.dragonminez.common.combat.util.CombatGeometry;
import com.dragonminez.common.config.CombatConfig;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.numeric.ChampionsExactHealthService;
import com.dragonminez.common.numeric.ExactNumericPolicy;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "dragonminez")
public final class ChampionsCombatService {
    private static final Map<UUID, FlowSession> FLOW_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, GrabSession> GRAB_BY_ENTITY = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SEQUENCE = new HashMap<>();
    private static final Map<UUID, ExactResourceReservation> EXACT_RESOURCE_RESERVATIONS = new HashMap<>();
    private static final Map<UUID, Long> BLOCK_INTENT_UNTIL = new HashMap<>();
    private static final Set<UUID> BLOCK_RELEASE_REQUIRED = new HashSet<>();
    private static final Set<UUID> BLOCK_INPUT_HELD = new HashSet<>();
    private static final Map<UUID, Long> BLOCK_REACTIVATION_NOT_BEFORE = new HashMap<>();
    private static final Map<UUID, Long> FLOW_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> GRAB_COOLDOWN = new HashMap<>();
    private static final Map<UUID, Long> FLOW_RESISTANCE = new HashMap<>();
    private static final Map<UUID, Long> GRAB_RESISTANCE = new HashMap<>();
    private static final Map<UUID, ParryFollowup> PARRY_FOLLOWUPS = new HashMap<>();

    private static final class ExactResourceReservation {
        final BigDecimal stamina;
        final BigDecimal energy;
        boolean paid;

        ExactResourceReservation(BigDecimal stamina, BigDecimal energy, boolean paid) {
            // Clamps again, so a reservation never holds a negative or null amount.
            this.stamina = stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO);
            this.energy = energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO);
            this.paid = paid;
        }
    }

    private static void closeParryFollowup(ServerPlayer player, ParryFollowup followup) {
        if (player == null || followup == null) return;
        // Two-argument remove only matches if this followup is still the current one. A stale
        // followup cannot end a newer one, and FOLLOWUP_END is sent at most once.
        if (!PARRY_FOLLOWUPS.remove(player.m_20148_(), followup)) return;
        sendState(player, living(player.m_284548_(), followup.attacker),
            ChampionsCombatStateS2C.Kind.FOLLOW_UP,
            ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, followup.id);
    }

    public static void clearStaleState(LivingEntity entity) { clearEntityCombat(entity); }

    public static boolean noteBlockIntent(ServerPlayer player, boolean held) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        // A release always succeeds. Blocking is cleared only when a post-grab latch was actually
        // removed.
        if (!held) {
            BLOCK_INPUT_HELD.remove(id);
            boolean hadIntent = BLOCK_INTENT_UNTIL.remove(id) != null;
            boolean removedLatch = BLOCK_RELEASE_REQUIRED.remove(id);
            if (hadIntent || removedLatch) {
                ChampionsGrabDebug.server("block intent released player=%s removedRecent=%s " +
                    "postGrabLatch=%s blocking=%s using=%s", id, hadIntent, removedLatch,
                    player.m_21254_(), player.m_6117_());
            }
            if (removedLatch) clearBlocking(player, true);
            return true;
        }
        // The grace window is compared against the server tick count, while intent expiry below
        // uses the level's game time.
        long now = player.f_8924_.m_129921_();
        Long reactivationNotBefore = BLOCK_REACTIVATION_NOT_BEFORE.get(id);
        // While the grace window is open, held input is thrown away and blocking is forced off.
        // Once it has passed, the entry is removed so the check runs only once.
        if (reactivationNotBefore != null) {
            if (now < reactivationNotBefore) {
                ChampionsGrabDebug.server("block intent suppressed: terminal grace player=%s " +
                    "now=%d notBefore=%d grab=%s latch=%s", id, now,
                    reactivationNotBefore, describeGrab(GRAB_BY_ENTITY.get(id)),
                    BLOCK_RELEASE_REQUIRED.contains(id));
                BLOCK_INPUT_HELD.remove(id);
                BLOCK_INTENT_UNTIL.remove(id);
                clearBlocking(player, true);
                return false;
            }
            BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        }
        // The key is recorded as held even when blocking is suppressed. tryNpcGrab reads this to
        // set the release latch.
        BLOCK_INPUT_HELD.add(id);
        if (isBlockSuppressed(player)) {
            ChampionsGrabDebug.server("block intent suppressed player=%s grab=%s postGrabLatch=%s",
                player.m_20148_(), describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
            clearBlocking(player, true);
            return false;
        }
        // Only the first report is logged. Later reports refresh the expiry silently.
        boolean created = !BLOCK_INTENT_UNTIL.containsKey(player.m_20148_());
        // Intent lasts only 4 game ticks past the latest held report, so a held key has to keep
        // being reported. Renewals just push the expiry forward.
        long expiresAt = player.m_9236_().m_46467_() + 4L;
        BLOCK_INTENT_UNTIL.put(player.m_20148_(), expiresAt);
        if (created) {
            ChampionsGrabDebug.server("block intent held player=%s expiresAt=%d blocking=%s using=%s",
                player.m_20148_(), expiresAt, player.m_21254_(), player.m_6117_());
        }
        return true;
    }

    /**
     * Either side of a grab (holder or victim) is suppressed, and so is a player whose post-grab
     * release has not yet been seen.
     */
    public static boolean isBlockSuppressed(ServerPlayer player) {
        return player != null && (GRAB_BY_ENTITY.containsKey(player.m_20148_()) ||
            BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
    }

    public static void acknowledgeBlockRelease(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        BLOCK_INPUT_HELD.remove(id);
        boolean removedLatch = BLOCK_RELEASE_REQUIRED.remove(id);
        ChampionsGrabDebug.server("BLOCK_RELEASE player=%s removedLatch=%s grab=%s " +
            "blockingBefore=%s usingBefore=%s", id, removedLatch,
            describeGrab(GRAB_BY_ENTITY.get(id)), player.m_21254_(), player.m_6117_());
        clearBlocking(player, true);
    }

    public static boolean consumeStamina(ServerPlayer player, float amount) {
        // NaN, infinite and negative amounts are refused. Zero passes and only triggers a sync.
        if (player == null || !Float.isFinite(amount) || amount < 0f) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return false;
        // When the f_35937_ ability flag is set, the stamina check and deduction are skipped, but
        // resources still sync and the call succeeds.
        if (!player.m_150110_().f_35937_ &&
            stats.getResources().getCurrentStamina() + 0.0001f < amount) return false;
        if (!player.m_150110_().f_35937_ && amount > 0.0f)
            stats.getResources().removeStamina(amount);
        syncResources(player);
        return true;
    }

    public static boolean consumeStaminaExact(ServerPlayer player, BigDecimal amount) {
        if (player == null || amount == null || amount.signum() < 0) return false;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return false;
        BigDecimal exact;
        // A value the exact policy rejects counts as a failed payment, and nothing is deducted.
        try { exact = ExactNumericPolicy.normalizeComputedDecimal(amount); }
        catch (IllegalArgumentException invalid) { return false; }
        if (!player.m_150110_().f_35937_ &&
            stats.getResources().getCurrentStaminaExact().compareTo(exact) < 0) return false;
        if (!player.m_150110_().f_35937_ && exact.signum() > 0)
            stats.getResources().removeStaminaExact(exact);
        syncResources(player);
        return true;
    }

    public static void refundStaminaExact(ServerPlayer player, BigDecimal amount) {
        // Nothing is refunded when the f_35937_ flag is set, since consumeStaminaExact deducted
        // nothing in that case.
        if (player == null || amount == null || amount.signum() <= 0 || player.m_150110_().f_35937_) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return;
        try { stats.getResources().addStaminaExact(ExactNumericPolicy.normalizeComputedDecimal(amount)); }
        catch (IllegalArgumentException invalid) { return; }
        syncResources(player);
    }


    /**
     * Checks stamina and energy together without deducting either. It records an unpaid
     * reservation and replaces any earlier one for the player.
     */
    private static boolean reserveExactResources(ServerPlayer player, StatsData stats,
        BigDecimal stamina, BigDecimal energy) {
        if (player == null || stats == null || !ChampionsExactHealthService.isExact(player))
            return false;
        try {
            // Null or negative costs are treated as zero before normalizing.
            BigDecimal normalizedStamina = ExactNumericPolicy.normalizeComputedDecimal(
                stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO));
            BigDecimal normalizedEnergy = ExactNumericPolicy.normalizeComputedDecimal(
                energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO));
            if (!player.m_150110_().f_35937_ && (
                stats.getResources().getCurrentStaminaExact().compareTo(
                    normalizedStamina) < 0 || stats.getResources().getCurrentEnergyExact()
                        .compareTo(normalizedEnergy) < 0)) return false;
            EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(),
                new ExactResourceReservation(normalizedStamina, normalizedEnergy, false));
            return true;
        } catch (IllegalArgumentException invalid) { return false; }
    }

    private static void clearExactReservation(UUID id) {
        if (id != null) EXACT_RESOURCE_RESERVATIONS.remove(id);
    }

    public static boolean tryNpcFlow(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_() ||
            attacker.m_9236_().m_5776_() || attacker.m_9236_() != victim.m_9236_() ||
            (float) Math.sqrt(attacker.m_20280_(victim)) > 15.0 ||
            !CombatGeometry.hasLineOfSight(attacker, victim)) return false;
        if (ChampionsCombatCoordinator.isBusy(attacker.m_20148_()) ||
            ChampionsCombatCoordinator.isBusy(victim.m_20148_())) return false;
        if (!(attacker.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (!ChampionsCombatEligibility.canTarget(attacker, victim)) return false;
        long now = serverLevel.m_46467_();
        CombatConfig.ChampionsCombatConfig series = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!series.npcAbilitiesEnabled() || !series.flowEnabled() ||
            ChampionsCombatCooldowns.remaining(attacker, "ChampionsFlowState", FLOW_COOLDOWN, now) > 0 ||
            ChampionsCombatCooldowns.remaining(victim, "ChampionsFlowResistance", FLOW_RESISTANCE, now) > 0 ||
            ChampionsStagger.resistsControl(victim)) return false;
        Vec3 npcAnchor = safeCombatPoint(serverLevel, attacker, victim, 1.3, 0.0);
        if (npcAnchor == null) return false;
        UUID sessionId = UUID.randomUUID();
        // Only the attacker is locked for flow. The victim is checked as not busy but stays
        // unlocked.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(attacker.m_20148_()), ChampionsCombatCoordinator.State.FLOW_COMBAT, sessionId)) return false;
        FlowSession session = new FlowSession(sessionId, attacker.m_20148_(), victim.m_20148_(),
            serverLevel.m_46472_(), now, snapshot(attacker), null, npcAnchor, victim.m_20182_(),
            new HashMap<>(), 0, false, false, 0f, 0f, false);
        // The engine deadline is 140 ticks after the start (120 plus 20). finishFlow runs when the
        // engine ends the session.
        if (!ChampionsCombatEngine.begin(serverLevel.m_7654_(), sessionId, "dragonminez:flow_state",
            "START", Map.of(attacker.m_20148_(), "INITIATOR", victim.m_20148_(), "TARGET"),
            victim.m_20148_(), now, now + 120L + 20L,
            now, ended -> finishFlow(serverLevel.m_7654_(), session, false))) {
            // If the engine refuses, the coordinator lock is released so the attacker is not left
            // busy.
            ChampionsCombatCoordinator.releaseSession(sessionId); return false; }
        // The session is registered only after the engine accepted it.
        beginFlowDash(session, attacker, victim);
        FLOW_BY_ENTITY.put(attacker.m_20148_(), session);
        prepareFlow(attacker, victim);
        session.presentation = FlowPresentation.start(attacker, victim, session.id);
        // Picks a finisher index in the range 0 to FINISHERS.length - 1.
        FlowPresentation.choose(session.presentation, serverLevel.f_46441_.m_188503_(FlowTimelines.FINISHERS.length));
        sendState(attacker, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.START,
            20, session.id); syncCombatStatus(attacker); return true;
    }

    public static boolean tryNpcGrab(LivingEntity attacker, LivingEntity victim) {
        if (attacker == null || victim == null || !attacker.m_6084_() || !victim.m_6084_() ||
            attacker.m_9236_().m_5776_() || attacker.m_9236_() != victim.m_9236_() ||
            (float) Math.sqrt(attacker.m_20280_(victim)) > 3.35 ||
            !CombatGeometry.hasLineOfSight(attacker, victim)) return false;
        if (ChampionsCombatCoordinator.isBusy(attacker.m_20148_()) ||
            ChampionsCombatCoordinator.isBusy(victim.m_20148_())) return false;
        if (!(attacker.m_9236_() instanceof ServerLevel serverLevel)) return false;
        if (!ChampionsCombatEligibility.canTarget(attacker, victim)) return false;
        long now = attacker.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig series = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!series.npcAbilitiesEnabled() || !series.grabEnabled() ||
            ChampionsCombatCooldowns.remaining(attacker, "ChampionsCombatGrab", GRAB_COOLDOWN, now) > 0 ||
            ChampionsCombatCooldowns.remaining(victim, "ChampionsGrabResistance", GRAB_RESISTANCE, now) > 0) return false;
        UUID id = UUID.randomUUID();
        // Both sides are acquired as holder first, then the victim is switched to GRAB_VICTIM
        // under the same session id.
        if (!ChampionsCombatCoordinator.tryAcquire(List.of(attacker.m_20148_(), victim.m_20148_()), ChampionsCombatCoordinator.State.GRAB_HOLDER, id)) return false;
        ChampionsCombatCoordinator.transition(victim.m_20148_(), id, ChampionsCombatCoordinator.State.GRAB_VICTIM);
        // Eight random steps, each in the range 0 to 3.
        int[] pattern = new int[8];
        for (int index = 0; index < pattern.length; index++) pattern[index] = serverLevel.f_46441_.m_188503_(4);
        GrabSession s = new GrabSession(id, attacker.m_20148_(), victim.m_20148_(), serverLevel.m_46472_(), now, snapshot(attacker), snapshot(victim), statusSnapshot(victim), pattern);
        s.connected = true;
        s.contactAt = now;
        // Deadline is grabMaxTicks() plus 60 ticks of slack. finishGrab runs when the engine ends
        // the session.
        if (!ChampionsCombatEngine.begin(serverLevel.m_7654_(), id, "dragonminez:combat_grab", "HOLD",
            Map.of(attacker.m_20148_(), "HOLDER", victim.m_20148_(), "VICTIM"), victim.m_20148_(),
            now, now + grabMaxTicks() + 60L, now,
            session -> finishGrab(serverLevel.m_7654_(), s, false, null))) {
            ChampionsCombatCoordinator.releaseSession(id);
            return false;
        }
        // Holder and victim map to the same session. This is what lets isBlockSuppressed see
        // either of them.
        GRAB_BY_ENTITY.put(attacker.m_20148_(), s); GRAB_BY_ENTITY.put(victim.m_20148_(), s);
        Vec3 anchor = safeGrabAnchor(serverLevel, attacker, victim, null);
        if (anchor == null) {
            // With no safe anchor, the grab is cancelled through the engine instead of starting.
            ChampionsCombatEngine.cancel(serverLevel.m_7654_(), id, "blocked");
            return false;
        }
        s.lastSafeAnchor = anchor;
        // Pull the victim toward the anchor, capped at 0.75 blocks per tick
        Vec3 toAnchor = CombatGeometry.point(victim, victim.m_20182_(), anchor)
            .m_82546_(victim.m_20182_());
        // Worked example: 3 blocks away gives a scale of 0.25, so the step is 0.75. A near-zero
        // offset becomes zero motion.
        victim.m_20256_(toAnchor.m_82556_() < 1.0E-6 ? Vec3.f_82478_
            : toAnchor.m_82490_(Math.min(1.0, 0.75 / Math.max(0.001, toAnchor.m_82553_()))));
        // The victim is held without gravity and with the f_19794_ flag set while the grab lasts.
        victim.m_20242_(true);
        victim.f_19794_ = true;
        suppressGrabVictim(victim);
        if (victim instanceof ServerPlayer grabbedPlayer) {
            syncStats(grabbedPlayer);
        }
        // A holder who already has block held when the grab starts must release it before blocking
        // works again.
        if (attacker instanceof ServerPlayer player && isBlockInputHeld(player))
            BLOCK_RELEASE_REQUIRED.add(player.m_20148_());
        sendState(attacker, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.HOLD, grabMaxTicks(), s.id);
        sendGrabPresentation(attacker, victim, s.id,
            GrabPresentationS2C.Event.CATCH, 0, attacker.m_146908_());
        // The cooldown is committed only once the grab has fully started, counted from the current
        // game time.
        ChampionsCombatEngine.commitCooldown(serverLevel.m_7654_(), s.id,
            serverLevel.m_46467_() + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
        sendGrabProgress(serverLevel, s); syncCombatStatus(attacker); syncCombatStatus(victim); return true;
    }

    private static boolean acceptSequence(ServerPlayer player, int sequence) {
        // Zero and negatives are never accepted. Because an unseen player defaults to 0, their
        // first accepted value can be any positive number.
        if (sequence <= 0) {
            ChampionsGrabDebug.server("sequence rejected player=%s sequence=%d reason=non_positive",
                player == null ? null : player.m_20148_(), sequence);
            return false;
        }
        int last = LAST_SEQUENCE.getOrDefault(player.m_20148_(), 0);
        // A small sequence right after one near Integer.MAX_VALUE is accepted as a wraparound
        if (sequence <= last && (last <= Integer.MAX_VALUE - 100 || sequence >= 100)) {
            ChampionsGrabDebug.server("sequence rejected player=%s sequence=%d previous=%d reason=duplicate_or_out_of_order",
                player.m_20148_(), sequence, last);
            return false;
        }
        LAST_SEQUENCE.put(player.m_20148_(), sequence); return true;
    }
}
