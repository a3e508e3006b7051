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
    /**
     * A grab session appears here twice, once under the holder and once under the victim.
     */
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
            // Null or negative amounts are stored as zero.
            this.stamina = stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO);
            this.energy = energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO);
            this.paid = paid;
        }
    }

    private static final class ParryFollowup {
        final UUID id;
        final UUID attacker;
        final long openedAt;
        final long expiresAt;
        boolean visibleClosed;

        ParryFollowup(UUID id, UUID attacker, long openedAt, long expiresAt) {
            this.id = id;
            this.attacker = attacker;
            this.openedAt = openedAt;
            this.expiresAt = expiresAt;
        }

        long graceExpiresAt() {
            CombatConfig.ChampionsCombatConfig combat =
                    ConfigManager.getCombatConfig().getChampionsCombat();
            // A negative configured grace counts as zero, so the grace expiry is never before
            // expiresAt.
            return expiresAt + Math.max(0, combat.followupPacketGraceTicks());
        }
    }

    /**
      * Deprecated: never consumes a parry follow-up and always returns false.
      */
    @Deprecated
    public static boolean consumeParryFollowup(ServerPlayer player) {
        return false;
    }

    private static void closeParryFollowup(ServerPlayer player, ParryFollowup window) {
        // The two-argument remove succeeds only if this exact window is still the player's current
        // one. A stale reference cannot close a newer window, and FOLLOWUP_END is sent at most
        // once per window.
        if (player == null || window == null
                || !PARRY_FOLLOWUPS.remove(player.m_20148_(), window)) return;
        LivingEntity target = living(player.m_284548_(), window.attacker);
        sendState(player, target, ChampionsCombatStateS2C.Kind.FOLLOW_UP,
                ChampionsCombatStateS2C.Phase.FOLLOWUP_END, 0, window.id);
    }

    public static void clearStaleState(LivingEntity entity) {
        clearEntityCombat(entity);
    }

    public static boolean noteBlockIntent(ServerPlayer player, boolean held) {
        if (player == null) return false;
        UUID id = player.m_20148_();
        // A release always succeeds. Blocking is force-cleared only when the post-grab latch was
        // set.
        if (!held) {
            BLOCK_INPUT_HELD.remove(id);
            boolean removed = BLOCK_INTENT_UNTIL.remove(id) != null;
            boolean releasedLatch = BLOCK_RELEASE_REQUIRED.remove(id);
            if (removed || releasedLatch) {
                ChampionsGrabDebug.server(
                        "block intent released player=%s removedRecent=%s postGrabLatch=%s blocking=%s using=%s",
                        id, removed, releasedLatch, player.m_21254_(), player.m_6117_());
            }
            if (releasedLatch) {
                clearBlocking(player, true);
            }
            return true;
        }
        // The reactivation deadline is measured on the server tick counter, while the intent
        // expiry below uses level game time. Do not mix the two values.
        long serverNow = player.f_8924_.m_129921_();
        Long notBefore = BLOCK_REACTIVATION_NOT_BEFORE.get(id);
        if (notBefore != null) {
            // Within the grace period a held press is discarded entirely. It is not remembered for
            // later, so the player has to press again.
            if (serverNow < notBefore) {
                ChampionsGrabDebug.server(
                        "block intent suppressed: terminal grace player=%s now=%d notBefore=%d grab=%s latch=%s",
                        id, serverNow, notBefore, describeGrab(GRAB_BY_ENTITY.get(id)),
                        BLOCK_RELEASE_REQUIRED.contains(id));
                BLOCK_INPUT_HELD.remove(id);
                BLOCK_INTENT_UNTIL.remove(id);
                clearBlocking(player, true);
                return false;
            }
            // Once the deadline has passed, the entry is dropped so the grace check runs only
            // once.
            BLOCK_REACTIVATION_NOT_BEFORE.remove(id);
        }
        // Held input is recorded before the suppression check, so it stays marked even when the
        // intent is then refused.
        BLOCK_INPUT_HELD.add(id);
        if (isBlockSuppressed(player)) {
            ChampionsGrabDebug.server("block intent suppressed player=%s grab=%s postGrabLatch=%s",
                    player.m_20148_(), describeGrab(GRAB_BY_ENTITY.get(player.m_20148_())),
                    BLOCK_RELEASE_REQUIRED.contains(player.m_20148_()));
            clearBlocking(player, true);
            return false;
        }
        boolean firstIntent = !BLOCK_INTENT_UNTIL.containsKey(player.m_20148_());
        long levelNow = player.m_9236_().m_46467_();
        // The intent lasts 4 ticks and is refreshed on every call. Only the first call of a hold
        // is logged.
        BLOCK_INTENT_UNTIL.put(player.m_20148_(), levelNow + 4L);
        if (firstIntent) {
            ChampionsGrabDebug.server("block intent held player=%s expiresAt=%d blocking=%s using=%s",
                    player.m_20148_(), levelNow + 4L, player.m_21254_(), player.m_6117_());
        }
        return true;
    }

    public static boolean isBlockSuppressed(ServerPlayer player) {
        if (player == null) return false;
        // Blocking is suppressed while the player is in any grab session, whether holding or held,
        // and afterwards until the release latch is cleared.
        return GRAB_BY_ENTITY.containsKey(player.m_20148_())
                || BLOCK_RELEASE_REQUIRED.contains(player.m_20148_());
    }

    public static void acknowledgeBlockRelease(ServerPlayer player) {
        if (player == null) return;
        UUID id = player.m_20148_();
        BLOCK_INPUT_HELD.remove(id);
        boolean removed = BLOCK_RELEASE_REQUIRED.remove(id);
        ChampionsGrabDebug.server(
                "BLOCK_RELEASE player=%s removedLatch=%s grab=%s blockingBefore=%s usingBefore=%s",
                id, removed, describeGrab(GRAB_BY_ENTITY.get(id)), player.m_21254_(), player.m_6117_());
        clearBlocking(player, true);
    }

    public static boolean consumeStamina(ServerPlayer player, float amount) {
        if (player == null || !Float.isFinite(amount) || amount < 0.0F) return false;
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return false;
        // The 0.0001 slack lets float rounding through. Stamina 9.99995 still pays a cost of 10.
        // The exact variant has no such slack.
        if (!player.m_150110_().f_35937_ && stats.getResources().getCurrentStamina() + 0.0001F < amount) {
            return false;
        }
        // A zero cost deducts nothing but still syncs and returns true.
        if (!player.m_150110_().f_35937_ && amount > 0.0F) {
            stats.getResources().removeStamina(amount);
        }
        syncResources(player);
        return true;
    }

    public static boolean consumeStaminaExact(ServerPlayer player, BigDecimal amount) {
        if (player == null || amount == null || amount.signum() < 0) return false;
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Applies only when the exact health service reports the player as exact. A cost rejected
        // by normalization returns false with nothing deducted.
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return false;
        final BigDecimal cost;
        try {
            cost = ExactNumericPolicy.normalizeComputedDecimal(amount);
        } catch (IllegalArgumentException invalid) {
            return false;
        }
        if (!player.m_150110_().f_35937_
                && stats.getResources().getCurrentStaminaExact().compareTo(cost) < 0) {
            return false;
        }
        if (!player.m_150110_().f_35937_ && cost.signum() > 0) {
            stats.getResources().removeStaminaExact(cost);
        }
        syncResources(player);
        return true;
    }

    public static void refundStaminaExact(ServerPlayer player, BigDecimal amount) {
        // Zero or negative refunds are ignored. Refunds are also skipped when the ability flag is
        // set, which matches consumption not deducting in that case.
        if (player == null || amount == null || amount.signum() <= 0 || player.m_150110_().f_35937_) return;
        var stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !ChampionsExactHealthService.isExact(player)) return;
        try {
            stats.getResources().addStaminaExact(ExactNumericPolicy.normalizeComputedDecimal(amount));
        } catch (IllegalArgumentException ignored) {
            return;
        }
        syncResources(player);
    }

    private static boolean reserveExactResources(ServerPlayer player, StatsData stats,
                                                 BigDecimal stamina, BigDecimal energy) {
        if (player == null || stats == null || !ChampionsExactHealthService.isExact(player)) {
            return false;
        }
        try {
            // Null or negative costs become zero before normalization. The reservation only checks
            // balances and does not deduct; it starts unpaid. A value rejected by normalization
            // fails the reservation.
            BigDecimal safeStamina = ExactNumericPolicy.normalizeComputedDecimal(
                    stamina == null ? BigDecimal.ZERO : stamina.max(BigDecimal.ZERO));
            BigDecimal safeEnergy = ExactNumericPolicy.normalizeComputedDecimal(
                    energy == null ? BigDecimal.ZERO : energy.max(BigDecimal.ZERO));
            // When the ability flag is set, the balance check is skipped and the reservation
            // always succeeds.
            if (!player.m_150110_().f_35937_
                    && (stats.getResources().getCurrentStaminaExact().compareTo(safeStamina) < 0
                    || stats.getResources().getCurrentEnergyExact().compareTo(safeEnergy) < 0)) {
                return false;
            }
            EXACT_RESOURCE_RESERVATIONS.put(player.m_20148_(), new ExactResourceReservation(
                    safeStamina, safeEnergy, false));
            return true;
        } catch (IllegalArgumentException invalid) {
            return false;
        }
    }

    /**
     * A null id is ignored.
     */
    private static void clearExactReservation(UUID player) {
        if (player != null) EXACT_RESOURCE_RESERVATIONS.remove(player);
    }

    public static boolean tryNpcFlow(LivingEntity source, LivingEntity target) {
        if (source == null || target == null || !source.m_6084_() || !target.m_6084_()
                || source.m_9236_().m_5776_() || source.m_9236_() != target.m_9236_()
                || (float) Math.sqrt(source.m_20280_(target)) > 15.0
                || !CombatGeometry.hasLineOfSight(source, target)
                || ChampionsCombatCoordinator.isBusy(source.m_20148_())
                || ChampionsCombatCoordinator.isBusy(target.m_20148_())) {
            return false;
        }
        if (!(source.m_9236_() instanceof ServerLevel level)) return false;
        if (!ChampionsCombatEligibility.canTarget(source, target)) return false;
        long now = level.m_46467_();
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.npcAbilitiesEnabled()
                || !combat.flowEnabled()
                || ChampionsCombatCooldowns.remaining(source, "ChampionsFlowState", FLOW_COOLDOWN, now) > 0) {
            return false;
        }
        if (ChampionsCombatCooldowns.remaining(target, "ChampionsFlowResistance", FLOW_RESISTANCE, now) > 0
                || ChampionsStagger.resistsControl(target)) {
            return false;
        }
        // The anchor is resolved before anything is acquired, so failing here needs no cleanup.
        Vec3 sourceAnchor = safeCombatPoint(level, source, target, 1.30, 0.0);
        if (sourceAnchor == null) return false;
        UUID session = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(source.m_20148_()), ChampionsCombatCoordinator.State.FLOW_COMBAT, session)) {
            return false;
        }
        FlowSession record = new FlowSession(session, source.m_20148_(), target.m_20148_(), level.m_46472_(),
                now, snapshot(source), null, sourceAnchor, target.m_20182_(), new HashMap<>(), 0, false,
                false, 0.0F, 0.0F, false);
        // The engine deadline is 140 ticks after start (120 + 20).
        if (!ChampionsCombatEngine.begin(level.m_7654_(), session, "dragonminez:flow_state", "START",
                Map.of(source.m_20148_(), "INITIATOR", target.m_20148_(), "TARGET"),
                target.m_20148_(), now, now + 120L + 20L, now,
                outcome -> finishFlow(level.m_7654_(), record, false))) {
            // If the engine refuses to start, the coordinator lock is released, and nothing was
            // added to the flow map.
            ChampionsCombatCoordinator.releaseSession(session);
            return false;
        }
        beginFlowDash(record, source, target);
        FLOW_BY_ENTITY.put(source.m_20148_(), record);
        prepareFlow(source, target);
        record.presentation = FlowPresentation.start(source, target, record.id);
        // A finisher is picked uniformly from the FINISHERS table.
        FlowPresentation.choose(record.presentation, level.f_46441_.m_188503_(FlowTimelines.FINISHERS.length));
        sendState(source, null, ChampionsCombatStateS2C.Kind.FLOW, ChampionsCombatStateS2C.Phase.START,
                20, record.id);
        syncCombatStatus(source);
        return true;
    }

    public static boolean tryNpcGrab(LivingEntity holder, LivingEntity victim) {
        if (holder == null || victim == null || !holder.m_6084_() || !victim.m_6084_()
                || holder.m_9236_().m_5776_() || holder.m_9236_() != victim.m_9236_()
                || (float) Math.sqrt(holder.m_20280_(victim)) > 3.35
                || !CombatGeometry.hasLineOfSight(holder, victim)
                || ChampionsCombatCoordinator.isBusy(holder.m_20148_())
                || ChampionsCombatCoordinator.isBusy(victim.m_20148_())) {
            return false;
        }
        if (!(holder.m_9236_() instanceof ServerLevel level)) return false;
        if (!ChampionsCombatEligibility.canTarget(holder, victim)) return false;
        long now = holder.m_9236_().m_46467_();
        CombatConfig.ChampionsCombatConfig combat = ConfigManager.getCombatConfig().getChampionsCombat();
        if (!combat.npcAbilitiesEnabled()
                || !combat.grabEnabled()
                || ChampionsCombatCooldowns.remaining(holder, "ChampionsCombatGrab", GRAB_COOLDOWN, now) > 0) {
            return false;
        }
        if (ChampionsCombatCooldowns.remaining(victim, "ChampionsGrabResistance", GRAB_RESISTANCE, now) > 0) {
            return false;
        }
        UUID session = UUID.randomUUID();
        if (!ChampionsCombatCoordinator.tryAcquire(
                List.of(holder.m_20148_(), victim.m_20148_()),
                ChampionsCombatCoordinator.State.GRAB_HOLDER, session)) {
            return false;
        }
        // Both entities are acquired as holder first. The victim is then moved to its own state
        // within the same session.
        ChampionsCombatCoordinator.transition(
                victim.m_20148_(), session, ChampionsCombatCoordinator.State.GRAB_VICTIM);
        // Eight escape keys, each in the range 0 to 3.
        int[] escapeKeys = new int[8];
        for (int index = 0; index < escapeKeys.length; index++) {
            escapeKeys[index] = level.f_46441_.m_188503_(4);
        }
        GrabSession record = new GrabSession(session, holder.m_20148_(), victim.m_20148_(), level.m_46472_(),
                now, snapshot(holder), snapshot(victim), statusSnapshot(victim), escapeKeys);
        record.connected = true;
        record.contactAt = now;
        if (!ChampionsCombatEngine.begin(level.m_7654_(), session, "dragonminez:combat_grab", "HOLD",
                Map.of(holder.m_20148_(), "HOLDER", victim.m_20148_(), "VICTIM"), victim.m_20148_(), now,
                now + grabMaxTicks() + 60L, now,
                outcome -> finishGrab(level.m_7654_(), record, false, null))) {
            ChampionsCombatCoordinator.releaseSession(session);
            return false;
        }
        // The same record is stored under both holder and victim. It is registered before the
        // anchor check, so a blocked anchor is cancelled through the engine, not released
        // directly.
        GRAB_BY_ENTITY.put(holder.m_20148_(), record);
        GRAB_BY_ENTITY.put(victim.m_20148_(), record);

        Vec3 anchor = safeGrabAnchor(level, holder, victim, null);
        if (anchor == null) {
            ChampionsCombatEngine.cancel(level.m_7654_(), session, "blocked");
            return false;
        }
        record.lastSafeAnchor = anchor;
        Vec3 correction = CombatGeometry.point(victim, victim.m_20182_(), anchor).m_82546_(victim.m_20182_());
        // Pulls the victim toward the anchor at no more than 0.75 per tick. A 3.0 gap scales by
        // 0.25 to give 0.75, and a 0.5 gap keeps scale 1 and gives 0.5. A gap whose squared length
        // is under 1e-6 (about 0.001) becomes zero motion.
        victim.m_20256_(correction.m_82556_() < 1.0E-6D ? Vec3.f_82478_
                : correction.m_82490_(Math.min(1.0D, 0.75D / Math.max(0.001D, correction.m_82553_()))));
        victim.m_20242_(true);
        victim.f_19794_ = true;
        suppressGrabVictim(victim);
        if (victim instanceof ServerPlayer player) syncStats(player);
        // A holder who was already holding block must release it before blocking again after the
        // grab.
        if (holder instanceof ServerPlayer player && isBlockInputHeld(player)) {
            BLOCK_RELEASE_REQUIRED.add(player.m_20148_());
        }
        sendState(holder, victim, ChampionsCombatStateS2C.Kind.GRAB, ChampionsCombatStateS2C.Phase.HOLD,
                grabMaxTicks(), record.id);
        sendGrabPresentation(holder, victim, record.id, GrabPresentationS2C.Event.CATCH, 0,
                holder.m_146908_());
        // The cooldown runs from the current game time for the configured number of ticks.
        ChampionsCombatEngine.commitCooldown(level.m_7654_(), record.id,
                level.m_46467_() + ConfigManager.getCombatConfig().getChampionsCombat().grabCooldownTicks());
        sendGrabProgress(level, record);
        syncCombatStatus(holder);
        syncCombatStatus(victim);
        return true;
    }

    private static boolean acceptSequence(ServerPlayer player, int sequence) {
        // Zero is the default for a player with no recorded sequence, so only positive sequences
        // can ever pass.
        if (sequence <= 0) {
            ChampionsGrabDebug.server("sequence rejected player=%s sequence=%d reason=non_positive",
                    player == null ? null : player.m_20148_(), sequence);
            return false;
        }
        int previous = LAST_SEQUENCE.getOrDefault(player.m_20148_(), 0);
        // A small sequence right after one near the int limit is accepted as a wrap-around.
        if (sequence <= previous
                && !(previous > Integer.MAX_VALUE - 100 && sequence < 100)) {
            ChampionsGrabDebug.server(
                    "sequence rejected player=%s sequence=%d previous=%d reason=duplicate_or_out_of_order",
                    player.m_20148_(), sequence, previous);
            return false;
        }
        LAST_SEQUENCE.put(player.m_20148_(), sequence);
        return true;
    }

}
