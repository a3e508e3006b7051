/*
 * Tracks, per living entity UUID, the last exact numeric state sent to clients, and sends a
 * display packet when that state changes. markDirty queues entities through weak references, and
 * flushDirty drains the queue. For players, flushDirty first refreshes exact caches, moves current
 * ki, stamina and poise to follow changed maximums, and publishes a stats transaction. It then
 * calls syncToTracking, which builds a Snapshot and compares it with the cached one. LAST_SNAPSHOT
 * and REVISIONS share UUID keys, so each payload change advances a per-entity revision carried in
 * the packet. forget, forgetEntity and clear drop this state.
 */
package com.dragonminez.common.numeric;

import com.dragonminez.champions.network.ChampionsNumericDisplayStateS2C;
import com.dragonminez.champions.npc.ChampionsHybridNpcProfile;
import com.dragonminez.champions.npc.ChampionsHybridNpcService;
import com.dragonminez.common.init.entities.IBattlePower;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.PlayerSyncRevision;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.server.events.players.StatsSyncGate;
import com.mojang.logging.LogUtils;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class ChampionsNumericDisplayService {
    /**
     * Last snapshot built for each entity UUID. Change detection compares against it, and
     * reconcileResources reads the old maximums from it before it is replaced.
     */
    private static final Map<UUID, Snapshot> LAST_SNAPSHOT = new HashMap<>();
    /**
     * Revision per entity UUID that goes into every packet, advanced only through nextRevision.
     */
    private static final Map<UUID, Long> REVISIONS = new HashMap<>();
    /**
     * Queue of entities waiting for the next flush, keyed by UUID, with at most one entry per
     * UUID. Every access locks on the map itself. Weak references do not keep a queued entity
     * reachable, so an entry can come back empty.
     */
    private static final Map<UUID, WeakReference<LivingEntity>> DIRTY = new HashMap<>();
    /** Entities whose flush failure was already logged, so a failing entity logs only once. */
    private static final Set<UUID> FLUSH_FAILURES_LOGGED = ConcurrentHashMap.newKeySet();
    /** Server tick at which each player was last flushed. */
    private static final Map<UUID, Long> FLUSHED_TICK = new HashMap<>();

    /**
     * Never instantiated; all state lives in the static maps.
     */
    private ChampionsNumericDisplayService() {
    }

    /**
     * Builds a snapshot and stores it as the latest. It advances the revision and sends to
     * trackers and the entity only when the payload differs. Example: stored revision 4, authority
     * revision 2. An unchanged payload keeps 4 and sends nothing; a changed payload gives 5 and
     * sends.
     */
    public static void syncToTracking(LivingEntity entity) {
        if (!eligible(entity)) {
            return;
        }
        // This call does the work a pending flush would do, so the queued entry is dropped. A
        // markDirty that arrives later queues the entity again.
        synchronized (DIRTY) { DIRTY.remove(entity.m_20148_()); }
        Snapshot snapshot = snapshot(entity);
        // A null snapshot means exact health data is missing or uninitialized, and the cache and
        // revision stay as they were.
        if (snapshot == null) {
            return;
        }
        Snapshot previous = LAST_SNAPSHOT.put(entity.m_20148_(), snapshot);
        boolean changed = previous == null || !snapshot.samePayload(previous);
        // The revision is computed even when nothing changed, so it can catch up to a higher
        // authority revision without sending a packet.
        long revision = REVISIONS.compute(entity.m_20148_(),
                (ignored, value) -> nextRevision(value, snapshot.authorityRevision(), changed)).longValue();
        if (!changed) {
            return;
        }
        NetworkHandler.sendToTrackingEntityAndSelf(packet(entity, snapshot, revision), entity);
    }

    /**
     * Sends the current state to one observer. On first use it seeds the cache and sets the
     * revision to max(1, authority revision); for example, authority 0 gives revision 1.
     */
    public static void syncTo(LivingEntity entity, ServerPlayer observer) {
        if (!eligible(entity) || observer == null) {
            return;
        }
        Snapshot snapshot = snapshot(entity);
        if (snapshot == null) {
            return;
        }
        // putIfAbsent keeps an existing cached snapshot so the payload comparison below still sees
        // the older state.
        Snapshot previous = LAST_SNAPSHOT.putIfAbsent(entity.m_20148_(), snapshot);
        long revision = REVISIONS.computeIfAbsent(entity.m_20148_(),
                ignored -> Math.max(1L, snapshot.authorityRevision())).longValue();
        // A changed payload updates the cache, bumps the revision and is sent to every tracking
        // client and the entity itself.
        if (previous != null && !snapshot.samePayload(previous)) {
            LAST_SNAPSHOT.put(entity.m_20148_(), snapshot);
            revision = REVISIONS.compute(entity.m_20148_(),
                    (ignored, value) -> nextRevision(value, snapshot.authorityRevision(), true)).longValue();
            NetworkHandler.sendToTrackingEntityAndSelf(packet(entity, snapshot, revision), entity);
        }
        // The observer always gets a packet, even when nothing changed, carrying the current
        // revision.
        NetworkHandler.sendToPlayer(packet(entity, snapshot, revision), observer);
    }

    /**
     * Clears display state by UUID alone and drops the UUID from ChampionsEntityInstanceIds. A
     * null UUID does nothing.
     */
    public static void forget(UUID entityUuid) {
        if (entityUuid == null) {
            return;
        }
        forgetDisplayState(entityUuid);
        ChampionsEntityInstanceIds.forgetUuid(entityUuid);
    }

    /**
     * Same as forget, but instance ids are dropped through the entity.
     */
    public static void forgetEntity(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        forgetDisplayState(entity.m_20148_());
        ChampionsEntityInstanceIds.forget(entity);
    }

    /**
     * Removes the UUID from all five per-entity collections, so the next sync behaves like a first
     * one. There is no previous snapshot, the payload counts as changed, and the revision restarts
     * from 0 + 1 or the authority revision, whichever is higher.
     */
    private static void forgetDisplayState(UUID entityUuid) {
        LAST_SNAPSHOT.remove(entityUuid);
        REVISIONS.remove(entityUuid);
        synchronized (DIRTY) {
            DIRTY.remove(entityUuid);
        }
        FLUSH_FAILURES_LOGGED.remove(entityUuid);
        FLUSHED_TICK.remove(entityUuid);
    }

    /**
     * Cancels a pending flush for the entity without sending anything.
     */
    public static void clearDirty(LivingEntity entity) {
        if (entity != null) {
            synchronized (DIRTY) {
                DIRTY.remove(entity.m_20148_());
            }
        }
    }

    /**
     * Resets every per-entity collection and all instance ids at once.
     */
    public static void clear() {
        LAST_SNAPSHOT.clear();
        REVISIONS.clear();
        synchronized (DIRTY) { DIRTY.clear(); }
        FLUSH_FAILURES_LOGGED.clear();
        FLUSHED_TICK.clear();
        ChampionsEntityInstanceIds.clear();
    }

    /**
     * Ignored for a null entity, a null level, a level whose m_5776_ check is true, and LEGACY
     * mode. Marking again only replaces the weak reference, so repeated marks in one tick lead to
     * one flush.
     */
    public static void markDirty(LivingEntity entity) {
        if (entity == null || entity.m_9236_() == null || entity.m_9236_().m_5776_()
                || ExactNumericPolicy.mode() == ExactNumericPolicy.Mode.LEGACY) {
            return;
        }
        synchronized (DIRTY) {
            DIRTY.put(entity.m_20148_(), new WeakReference<>(entity));
        }
    }

    /**
     * Copies and clears the queue under the lock, then flushes outside it. flushOne removes from
     * DIRTY while the copy is being iterated, and entities marked during the flush land in the
     * fresh queue for a later flush.
     */
    public static void flushDirty() {
        Map<UUID, WeakReference<LivingEntity>> pending;
        synchronized (DIRTY) {
            if (DIRTY.isEmpty()) {
                return;
            }
            pending = new HashMap<>(DIRTY);
            DIRTY.clear();
        }
        pending.values().forEach(reference -> {
            LivingEntity entity = reference.get();
            // Entries whose reference has been cleared, or whose entity fails these checks, are
            // dropped, because the queue was already cleared.
            if (entity == null || entity.m_213877_() || entity.m_9236_() == null || entity.m_9236_().m_5776_()) {
                return;
            }
            try {
                flushOne(entity);
            } catch (RuntimeException failure) {
                // Drop this entity's pending flush and log only its first failure.
                synchronized (DIRTY) {
                    // Drops any mark made while flushOne was running, so the failing entity is not
                    // retried from that mark.
                    DIRTY.remove(entity.m_20148_());
                }
                // add returns false once the UUID is logged. forgetDisplayState or clear remove it
                // again, which lets the entity log again after that.
                if (FLUSH_FAILURES_LOGGED.add(entity.m_20148_())) {
                    LogUtils.getLogger().error(
                            "[F-SEC1] Numeric/stat sync failed for {} ({}); skipped this tick, logged once per entity",
                            entity.m_7755_().getString(), entity.m_20148_(), failure);
                }
            }
        });
    }

    /**
     * For players the order matters. Stats are recomputed and resources reconciled before
     * publishing, and publishing happens before the display snapshot is built from those stats.
     * Non-players go straight to syncToTracking.
     */
    private static void flushOne(LivingEntity entity) {
        if (entity instanceof ServerPlayer player) {
            // Recompute and publish the stats before the display packet, so the values sent next reflect them.
            Snapshot previous = LAST_SNAPSHOT.get(entity.m_20148_());
            StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(value -> {
                StatsData stats = (StatsData) value;
                // Caches are invalidated first so the maximums read below are recomputed, not
                // stale.
                stats.invalidateExactCaches();
                reconcileResources(stats, previous);
                ChampionsExactHealthService.syncPlayerDerivedMaximumSilently(
                        player,
                        stats.getMaxHealthExact());
            });
            // Each flush takes a new PlayerSyncRevision for the stats transaction; this is
            // separate from the display revision in REVISIONS.
            long syncRevision = PlayerSyncRevision.next(player);
            StatsSyncGate.publishTransaction(player, syncRevision, true);
        }
        // syncToTracking clears the queue entry at its start. The remove below also drops marks
        // made while the snapshot was being built, so they do not flush the player again.
        syncToTracking(entity);
        synchronized (DIRTY) {
            DIRTY.remove(entity.m_20148_());
        }
        if (entity instanceof ServerPlayer player) {
            // Records the flush tick that flushedThisTick compares against.
            FLUSHED_TICK.put(player.m_20148_(), (long) player.f_8924_.m_129921_());
        }
    }

    /**
     * True when the player was flushed at the given server tick and has not been marked dirty since.
     */
    public static boolean flushedThisTick(ServerPlayer player, long serverTick) {
        // Returns false for a null player, a player never flushed, or a flush recorded at a
        // different tick.
        if (player == null) {
            return false;
        }
        Long flushed = FLUSHED_TICK.get(player.m_20148_());
        if (flushed == null || flushed != serverTick) {
            return false;
        }
        // Only treat it as flushed if nothing re-marked the player dirty after the flush.
        synchronized (DIRTY) {
            return !DIRTY.containsKey(player.m_20148_());
        }
    }

    /**
     * Does nothing on a player's first flush, when there is no previous snapshot. Each resource is
     * adjusted only when both its old and new maximums are present.
     */
    private static void reconcileResources(StatsData stats, Snapshot previous) {
        if (stats == null || previous == null) {
            return;
        }
        // Empty or undecodable strings from the old snapshot decode to null, which skips that
        // resource.
        BigDecimal oldEnergy = decode(previous.maxKi());
        BigDecimal oldStamina = decode(previous.maxStamina());
        BigDecimal oldPoise = decode(previous.maxPoise());
        // safeValue yields null when a getter throws, which also skips that resource.
        BigDecimal newEnergy = safeValue(stats::getMaxEnergyExact);
        BigDecimal newStamina = safeValue(stats::getMaxStaminaExact);
        BigDecimal newPoise = safeValue(stats::getMaxPoiseExact);
        if (oldEnergy != null && newEnergy != null) {
            stats.getResources().setCurrentEnergyExact(preserveMaximumDelta(stats.getResources().getCurrentEnergyExact(), oldEnergy, newEnergy));
        }
        if (oldStamina != null && newStamina != null) {
            stats.getResources().setCurrentStaminaExact(preserveMaximumDelta(stats.getResources().getCurrentStaminaExact(), oldStamina, newStamina));
        }
        if (oldPoise != null && newPoise != null) {
            stats.getResources().setCurrentPoiseExact(preserveMaximumDelta(stats.getResources().getCurrentPoiseExact(), oldPoise, newPoise));
        }
    }

    /**
     * Raises current by any growth of the maximum and caps it at the new maximum. Example: current
     * 50, maximum 100 to 120 gives 70. A maximum that drops to 80 leaves 50 at 50 but caps 90 at
     * 80. A negative new maximum is floored to 0, and a null value counts as 0.
     */
    private static BigDecimal preserveMaximumDelta(
            BigDecimal current,
            BigDecimal previousMaximum,
            BigDecimal newMaximum) {
        BigDecimal safeCurrent = current == null ? BigDecimal.ZERO : current;
        BigDecimal safePrevious = previousMaximum == null ? BigDecimal.ZERO : previousMaximum;
        BigDecimal safeNew = newMaximum == null
                ? BigDecimal.ZERO
                : newMaximum.max(BigDecimal.ZERO);
        BigDecimal delta = safeNew.subtract(safePrevious);
        return delta.signum() > 0
                ? safeCurrent.add(delta).min(safeNew)
                : safeCurrent.min(safeNew);
    }

    /**
     * Null, blank or rejected strings all become null, never an exception.
     */
    private static BigDecimal decode(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            return ExactDecimalWireCodec.decode(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Requires a non-null entity, a level whose m_5776_ check is false, a mode other than LEGACY,
     * and an entity accepted by ChampionsExactHealthCapability.
     */
    private static boolean eligible(LivingEntity entity) {
        return entity != null
                && !entity.m_9236_().m_5776_()
                && ExactNumericPolicy.mode() != ExactNumericPolicy.Mode.LEGACY
                && ChampionsExactHealthCapability.isCandidate(entity);
    }

    /**
     * Returns null until exact health data is initialized. Otherwise it gathers battle power,
     * stats, resources, combat and posture values into strings, so a missing or failing value
     * shows up as an empty string, not an error.
     */
    private static Snapshot snapshot(LivingEntity entity) {
        // ensure runs before data so the exact health data can exist on first use.
        ChampionsExactHealthService.ensure(entity);
        ChampionsExactHealthData exact = ChampionsExactHealthService.data(entity);
        if (exact == null || !exact.initialized()) {
            return null;
        }
        // Posture state is initialized here, before its values are read at the end of this method.
        ChampionsPostureService.ensureInitialized(entity);
        StatsData stats = entity instanceof ServerPlayer player
                ? StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null) : null;
        // Battle power comes from the first source that yields a value. The order is the hybrid
        // NPC resolved value, the exact health override, player stats, IBattlePower for
        // non-players, then the hybrid profile.
        BigDecimal battlePower = ChampionsHybridNpcService.resolvedBattlePower(entity);
        if (battlePower == null) {
            battlePower = exact.battlePowerOverride();
        }
        // Players with an android upgrade skip the stats value and fall through to the later
        // sources.
        if (battlePower == null && stats != null && !stats.getStatus().isAndroidUpgraded()) {
            battlePower = safeValue(stats::getBattlePowerExactValue);
        }
        if (battlePower == null && !(entity instanceof ServerPlayer)
                && entity instanceof IBattlePower power) {
            // NaN or infinite doubles become null, so the next source is tried.
            battlePower = finiteDecimal(power.getBattlePower());
        }
        if (battlePower == null) {
            ChampionsHybridNpcProfile profile = ChampionsHybridNpcService.profile(entity);
            if (profile != null) {
                battlePower = finiteDecimal(profile.battlePower());
            }
        }
        // Every field starts as an empty string, so samePayload never calls equals on a null
        // field, and an absent value is sent as empty text.
        String strength = "";
        String strikePower = "";
        String resistance = "";
        String vitality = "";
        String kiPower = "";
        String energy = "";
        String trainingPoints = "";
        String pendingAttributePoints = "";
        String currentKi = "";
        String maxKi = "";
        String currentStamina = "";
        String maxStamina = "";
        String currentPoise = "";
        String maxPoise = "";
        String meleeDamage = "";
        String maxMeleeDamage = "";
        String strikeDamage = "";
        String maxStrikeDamage = "";
        String kiDamage = "";
        String maxKiDamage = "";
        String defense = "";
        String maxDefense = "";
        String healthRegeneration = "";
        String staminaRegeneration = "";
        String energyRegeneration = "";
        String healthDrain = "";
        String staminaDrain = "";
        String energyDrain = "";
        String staminaPerHit = "";
        // Players read everything from StatsData. Each getter is wrapped on its own, so one
        // failing getter empties only its own field.
        if (stats != null) {
            strength = safeInteger(stats.getStats()::getStrengthExact);
            strikePower = safeInteger(stats.getStats()::getStrikePowerExact);
            resistance = safeInteger(stats.getStats()::getResistanceExact);
            vitality = safeInteger(stats.getStats()::getVitalityExact);
            kiPower = safeInteger(stats.getStats()::getKiPowerExact);
            energy = safeInteger(stats.getStats()::getEnergyExact);
            trainingPoints = safeInteger(stats.getResources()::getTrainingPointsExact);
            pendingAttributePoints = safeInteger(stats.getResources()::getPendingAttributePointsExact);
            currentKi = safeDecimal(stats.getResources()::getCurrentEnergyExact);
            maxKi = safeDecimal(stats::getMaxEnergyExact);
            currentStamina = safeDecimal(stats.getResources()::getCurrentStaminaExact);
            maxStamina = safeDecimal(stats::getMaxStaminaExact);
            currentPoise = safeDecimal(stats.getResources()::getCurrentPoiseExact);
            maxPoise = safeDecimal(stats::getMaxPoiseExact);
            meleeDamage = safeDecimal(stats::getMeleeDamageExact);
            maxMeleeDamage = safeDecimal(stats::getMaxMeleeDamageExact);
            strikeDamage = safeDecimal(stats::getStrikeDamageExact);
            maxStrikeDamage = safeDecimal(stats::getMaxStrikeDamageExact);
            kiDamage = safeDecimal(stats::getKiDamageExact);
            maxKiDamage = safeDecimal(stats::getMaxKiDamageExact);
            defense = safeDecimal(stats::getFlatMitigationExact);
            maxDefense = safeDecimal(stats::getMaxFlatMitigationExact);
            healthRegeneration = safeDecimal(stats::getHealthRegenPerSecondExact);
            staminaRegeneration = safeDecimal(stats::getStaminaRegenPerSecondExact);
            energyRegeneration = safeDecimal(() -> stats.getEnergyRegenPerSecondExact(false));
            healthDrain = safeDecimal(stats::getEffectiveHealthDrainExact);
            staminaDrain = safeDecimal(stats::getEffectiveStaminaDrainExact);
            energyDrain = safeDecimal(stats::getEffectiveEnergyDrainExact);
            staminaPerHit = safeDecimal(stats::getStaminaPerHitExact);
        } else {
            // Non-players only get ki, poise, damage, defense and health regeneration from the
            // hybrid NPC service. Attributes, stamina, the other regenerations and drains stay
            // empty.
            ChampionsHybridNpcService.NumericResourceSnapshot resources =
                    ChampionsHybridNpcService.numericResources(entity);
            if (resources != null) {
                currentKi = canonical(resources.currentKi());
                maxKi = canonical(resources.maxKi());
                currentPoise = canonical(resources.currentPoise());
                maxPoise = canonical(resources.maxPoise());
            }
            ChampionsHybridNpcService.NumericCombatSnapshot combat =
                    ChampionsHybridNpcService.numericCombat(entity);
            if (combat != null) {
                meleeDamage = canonical(combat.meleeDamage());
                // NPC maxima for damage and defense mirror the current value, so both are sent
                // equal.
                maxMeleeDamage = meleeDamage;
                // A null ranged damage becomes an empty string, like any other missing value.
                strikeDamage = rangedOrEmpty(combat.rangedDamage());
                maxStrikeDamage = strikeDamage;
                kiDamage = canonical(combat.kiDamage());
                maxKiDamage = kiDamage;
                defense = canonical(combat.defense());
                maxDefense = defense;
                // Health regeneration is normalized as a computed value, while the other NPC
                // fields go through requireDecimal in canonical.
                healthRegeneration = computedCanonical(combat.healthRegeneration());
            }
        }
        BigDecimal postureAccumulatedValue = ChampionsPostureService.accumulated(entity);
        ChampionsPostureService.maximum(entity);
        BigDecimal posturePercentValue = ChampionsPostureService.percent(entity);
        // exact.revision() becomes authorityRevision. It steers nextRevision but is left out of
        // samePayload, so a revision change alone never counts as a changed payload.
        return new Snapshot(
                exact.revision(),
                ExactNumericPolicy.mode().name(),
                canonical(battlePower),
                strength,
                strikePower,
                resistance,
                vitality,
                kiPower,
                energy,
                trainingPoints,
                pendingAttributePoints,
                canonical(exact.current()),
                canonical(exact.maximum()),
                currentKi,
                maxKi,
                currentStamina,
                maxStamina,
                currentPoise,
                maxPoise,
                meleeDamage,
                maxMeleeDamage,
                strikeDamage,
                maxStrikeDamage,
                kiDamage,
                maxKiDamage,
                defense,
                maxDefense,
                healthRegeneration,
                staminaRegeneration,
                energyRegeneration,
                healthDrain,
                staminaDrain,
                energyDrain,
                staminaPerHit,
                entityInstanceUuid(entity),
                canonical(postureAccumulatedValue),
                canonical(posturePercentValue),
                ChampionsPostureService.isBroken(entity),
                ChampionsPostureService.brokenTicksRemaining(entity),
                ChampionsPostureService.protectionTicksRemaining(entity),
                canonical(ChampionsPostureService.lastDamage(entity)),
                ChampionsPostureService.lastHitId(entity),
                entity.getPersistentData().m_128454_("ChampionsPostureDamagedAt"),
                ChampionsPostureService.lastAttackerUuid(entity));
    }

    /**
     * Copies the snapshot field by field in constructor order. The revision comes from REVISIONS,
     * not from the snapshot's authorityRevision.
     */
    private static ChampionsNumericDisplayStateS2C packet(LivingEntity entity, Snapshot snapshot,
                                                          long revision) {
        return new ChampionsNumericDisplayStateS2C(
                entity.m_19879_(),
                entity.m_20148_(),
                revision,
                false,
                snapshot.mode(),
                snapshot.battlePower(),
                snapshot.strength(),
                snapshot.strikePower(),
                snapshot.resistance(),
                snapshot.vitality(),
                snapshot.kiPower(),
                snapshot.energy(),
                snapshot.trainingPoints(),
                snapshot.pendingAttributePoints(),
                snapshot.currentHealth(),
                snapshot.maxHealth(),
                snapshot.currentKi(),
                snapshot.maxKi(),
                snapshot.currentStamina(),
                snapshot.maxStamina(),
                snapshot.currentPoise(),
                snapshot.maxPoise(),
                snapshot.meleeDamage(),
                snapshot.maxMeleeDamage(),
                snapshot.strikeDamage(),
                snapshot.maxStrikeDamage(),
                snapshot.kiDamage(),
                snapshot.maxKiDamage(),
                snapshot.defense(),
                snapshot.maxDefense(),
                snapshot.healthRegeneration(),
                snapshot.staminaRegeneration(),
                snapshot.energyRegeneration(),
                snapshot.healthDrain(),
                snapshot.staminaDrain(),
                snapshot.energyDrain(),
                snapshot.staminaPerHit(),
                snapshot.entityInstanceUuid(),
                snapshot.postureAccumulated(),
                snapshot.posturePercent(),
                snapshot.postureBroken(),
                snapshot.postureBrokenTicks(),
                snapshot.postureProtectionTicks(),
                snapshot.lastPostureDamage(),
                snapshot.lastPostureHit(),
                snapshot.postureDamagedTick(),
                snapshot.lastPostureAttacker());
    }

    /**
     * Instance UUID from ChampionsEntityInstanceIds, included in the payload so a change of it
     * counts as a change.
     */
    private static UUID entityInstanceUuid(LivingEntity entity) {
        return ChampionsEntityInstanceIds.forEntity(entity);
    }

    /**
     * Validates with requireDecimal, then encodes. Null and any runtime failure both give an empty
     * string.
     */
    private static String canonical(BigDecimal value) {
        if (value == null) {
            return "";
        }
        try {
            return ExactDecimalWireCodec.encode(ExactNumericPolicy.requireDecimal(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Converts to BigDecimal and reuses the decimal path, with the same empty-string result on
     * null or failure.
     */
    private static String canonical(BigInteger value) {
        if (value == null) {
            return "";
        }
        try {
            return canonical(new BigDecimal(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Null gives an empty string; anything else is encoded through canonical.
     */
    private static String rangedOrEmpty(BigDecimal value) {
        return value == null ? "" : canonical(value);
    }

    /**
     * Returns an empty string for a null getter, a throwing getter, or a value that fails to
     * encode.
     */
    private static String safeDecimal(Supplier<BigDecimal> getter) {
        if (getter == null) {
            return "";
        }
        try {
            return computedCanonical(getter.get());
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Unlike canonical, this normalizes with normalizeComputedDecimal before encoding. Null or
     * failure gives an empty string.
     */
    private static String computedCanonical(BigDecimal value) {
        if (value == null) {
            return "";
        }
        try {
            return ExactDecimalWireCodec.encode(ExactNumericPolicy.normalizeComputedDecimal(value));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Integer counterpart of safeDecimal: a null getter, a null result or an exception all give an
     * empty string.
     */
    private static String safeInteger(Supplier<BigInteger> getter) {
        if (getter == null) {
            return "";
        }
        try {
            BigInteger value = getter.get();
            return value == null ? "" : canonical(value);
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /**
     * Like safeDecimal, but returns the normalized BigDecimal, or null instead of an empty string,
     * for arithmetic in reconcileResources and battle power.
     */
    private static BigDecimal safeValue(Supplier<BigDecimal> getter) {
        if (getter == null) {
            return null;
        }
        try {
            BigDecimal value = getter.get();
            return value == null ? null : ExactNumericPolicy.normalizeComputedDecimal(value);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * BigDecimal.valueOf takes the double's shortest decimal string, so 12.5 becomes 12.5, not a
     * binary expansion.
     */
    private static BigDecimal finiteDecimal(double value) {
        return Double.isFinite(value) ? BigDecimal.valueOf(value) : null;
    }

    /**
     * Without a change the revision only catches up to the authority revision; a change advances it
     * by one (saturating), never below 1 or the authority revision.
     */
    private static long nextRevision(Long previous, long authorityRevision, boolean changed) {
        // Worked cases: no stored value, authority 0, changed gives 1. Stored 7, authority 10,
        // changed gives 10. Stored 7, authority 3, unchanged stays 7. Stored Long.MAX_VALUE stays
        // there instead of wrapping to a negative value.
        long current = previous == null ? 0L : previous;
        if (!changed) {
            return Math.max(current, authorityRevision);
        }
        long incremented = current >= Long.MAX_VALUE ? Long.MAX_VALUE : current + 1L;
        return Math.max(Math.max(1L, incremented), authorityRevision);
    }

    /**
     * Immutable payload of one sync, holding the encoded strings plus the posture ticks, flags and
     * UUIDs sent in the packet.
     */
    private record Snapshot(
            long authorityRevision,
            String mode,
            String battlePower,
            String strength,
            String strikePower,
            String resistance,
            String vitality,
            String kiPower,
            String energy,
            String trainingPoints,
            String pendingAttributePoints,
            String currentHealth,
            String maxHealth,
            String currentKi,
            String maxKi,
            String currentStamina,
            String maxStamina,
            String currentPoise,
            String maxPoise,
            String meleeDamage,
            String maxMeleeDamage,
            String strikeDamage,
            String maxStrikeDamage,
            String kiDamage,
            String maxKiDamage,
            String defense,
            String maxDefense,
            String healthRegeneration,
            String staminaRegeneration,
            String energyRegeneration,
            String healthDrain,
            String staminaDrain,
            String energyDrain,
            String staminaPerHit,
            UUID entityInstanceUuid,
            String postureAccumulated,
            String posturePercent,
            boolean postureBroken,
            long postureBrokenTicks,
            long postureProtectionTicks,
            String lastPostureDamage,
            UUID lastPostureHit,
            long postureDamagedTick,
            UUID lastPostureAttacker) {
        /**
         * Compares every field except authorityRevision. Strings are compared with equals, relying
         * on the empty-string defaults. The last posture hit and attacker UUIDs use Objects.equals
         * so either can be null. entityInstanceUuid is compared with equals, so this snapshot's
         * value must be non-null.
         */
        private boolean samePayload(Snapshot other) {
            return other != null
                    && mode.equals(other.mode)
                    && battlePower.equals(other.battlePower)
                    && strength.equals(other.strength)
                    && strikePower.equals(other.strikePower)
                    && resistance.equals(other.resistance)
                    && vitality.equals(other.vitality)
                    && kiPower.equals(other.kiPower)
                    && energy.equals(other.energy)
                    && trainingPoints.equals(other.trainingPoints)
                    && pendingAttributePoints.equals(other.pendingAttributePoints)
                    && currentHealth.equals(other.currentHealth)
                    && maxHealth.equals(other.maxHealth)
                    && currentKi.equals(other.currentKi)
                    && maxKi.equals(other.maxKi)
                    && currentStamina.equals(other.currentStamina)
                    && maxStamina.equals(other.maxStamina)
                    && currentPoise.equals(other.currentPoise)
                    && maxPoise.equals(other.maxPoise)
                    && meleeDamage.equals(other.meleeDamage)
                    && maxMeleeDamage.equals(other.maxMeleeDamage)
                    && strikeDamage.equals(other.strikeDamage)
                    && maxStrikeDamage.equals(other.maxStrikeDamage)
                    && kiDamage.equals(other.kiDamage)
                    && maxKiDamage.equals(other.maxKiDamage)
                    && defense.equals(other.defense)
                    && maxDefense.equals(other.maxDefense)
                    && healthRegeneration.equals(other.healthRegeneration)
                    && staminaRegeneration.equals(other.staminaRegeneration)
                    && energyRegeneration.equals(other.energyRegeneration)
                    && healthDrain.equals(other.healthDrain)
                    && staminaDrain.equals(other.staminaDrain)
                    && energyDrain.equals(other.energyDrain)
                    && staminaPerHit.equals(other.staminaPerHit)
                    && entityInstanceUuid.equals(other.entityInstanceUuid)
                    && postureAccumulated.equals(other.postureAccumulated)
                    && posturePercent.equals(other.posturePercent)
                    && postureBroken == other.postureBroken
                    && postureBrokenTicks == other.postureBrokenTicks
                    && postureProtectionTicks == other.postureProtectionTicks
                    && lastPostureDamage.equals(other.lastPostureDamage)
                    && Objects.equals(lastPostureHit, other.lastPostureHit)
                    && postureDamagedTick == other.postureDamagedTick
                    && Objects.equals(lastPostureAttacker, other.lastPostureAttacker);
        }
    }
}
